"""Writes the front-end, UI, hero and table resources under src/main/resources.
Run: python3 tools/ui.py    (python3, stdlib only; art is blank flat-fill placeholders)

Ids defined here (tools/stages.py reads them; /tmp/res1_ids.md has the same summary):
  unit types: 1 weapon, 2 armour, 3 accessory (pendant), 4 accessory (ring), 5 consumable,
              6 gold (no table), kind 8 = skill, kind 9 = pet
  weapons (type 1): 0 iron sword (/c/w0 /c/e0, attack script 1), 1 green blade (/c/w1 /c/e1, script 2)
  armour (type 2): 0 robe, 1 iron mail;  type 3: 0 pendant;  type 4: 0 ring
  type 5: 0 jade (shop currency 1), 1 potion (heals 50), 2 ruby gem (+5 attack; gem ids are >= 1)
  skills: 0 active flame slash (script 3), 1 passive +hp, 2 active thunder (script 8), learned by
          event: tileFlags[2][1] = -1 -> bit 1 of GameManager.learnedSkills
  pets: 0 fox (evolves to 1), 1 spirit fox;  image /n/p<petLevels[id][0]>, data /n/p<id>.hy (stages.py)
        pet anims (petSkills, mode 0): 0 idle, 1 walk, 2 attack, 3 hurt
  enemies (actor tag): 0 soldier (type 7, behaviour script 6 = spriteFlags[12]),
                       1 boss (type 8, script 7); enemy anims: 0 idle, 1 walk, 2 attack, 3 hurt
  action scripts (/ai/ac.hy labels): 0 hero cast (* key), 1 weapon 0 attack, 2 weapon 1 attack,
        3 skill 0, 4 transformed attack, 5 pet, 6 soldier, 7 boss, 8 skill 2
  battle formations: 0 poison, 1 stun;  shop groups: 0 shop, 1 locked chest (variant 1) price list
  quests: flags 1 and 2;  signs (nameTable): 0, 1;  portraits: /f/0 hero (6,0), /f/1 npc (type 2, tag 1)
  world map rows: 0 -> stage 0 at (120,200), 1 -> stage 1 at (120,200);  music /a/0..3.mid
  hero anims: 0 idle, 1 walk, 2 attack, 3 cast, 4..7 the same transformed;  font glyphs 0..255
"""
from hy import Data, write, png


def rle(frames):
    """Run-length form the loaders expand: the counts, then the values."""
    counts, values = [], []
    for f in frames:
        if values and values[-1] == f:
            counts[-1] += 1
        else:
            counts.append(1)
            values.append(f)
    return counts + values


def shorts2d(d, rows):
    """ImageTools.readShortArray2D: s16 count; per row u8 length, s16 values."""
    d.s16(len(rows))
    for r in rows:
        d.u8(len(r)).s16(*r)
    return d


def bytes2d(d, rows):
    """ImageTools.readByteArray2D: s16 count; per row u8 length, bytes."""
    d.s16(len(rows))
    for r in rows:
        d.u8(len(r)).u8(*r)
    return d


def strings(d, rows):
    """ImageTools.readStringArray: s16 count; writeUTF each."""
    d.s16(len(rows))
    for s in rows:
        d.utf(s)
    return d


def anim_sprite(path, rects, frames, seqs, rgb, field=Data.s16, sel=(), sel_rgb=0):
    """AnimSprite.load: s16 rect count, rects [h, w, sx, sy] (s16); s16 frame count, per frame
    s16 part count, parts [rect, flip, dx, dy] (s16); s16 anim count, per anim s16 length, RLE s16.
    SpriteSheet.loadSprite reads the same layout in bytes (field=Data.u8).
    Every rect cuts from (0,0) of one flat image as large as the largest rect; the rects in sel
    (the "selected" looks) cut from a band of colour sel_rgb as high again below it."""
    band = max(h for w, h in rects) if sel else 0
    d = Data()
    field(d, len(rects))
    for i, (w, h) in enumerate(rects):
        field(d, h, w, 0, band if i in sel else 0)
    field(d, len(frames))
    for parts in frames:
        field(d, len(parts))
        for p in parts:
            field(d, *p)
    field(d, len(seqs))
    for s in seqs:
        field(d, len(rle(s)), *rle(s))
    write(path + ".hy", d)
    png(path + ".png", max(w for w, h in rects), max(h for w, h in rects) + band, rgb, band, sel_rgb)


def sprite_sheet(path, strips, frames, anims, rgb):
    anim_sprite(path, strips, frames, anims, rgb, Data.u8)


def sheet2(name, rects, frames, rgb):
    """LayerSheet.load (/c/<name>): u8 rect count, rects [h, w, sx, sy] (s16); u8 frame count,
    per frame u8 part count, parts [rect, flip, dx, dy] (s16)."""
    d = Data().u8(len(rects))
    for w, h in rects:
        d.s16(h, w, 0, 0)
    d.u8(len(frames))
    for parts in frames:
        d.u8(len(parts))
        for p in parts:
            d.s16(*p)
    write("/c/%s.hy" % name, d)
    png("/c/%s.png" % name, max(w for w, h in rects), max(h for w, h in rects), rgb)


# ---- start screens: /l/l0 /l/l1 (logos), /l/l (publisher), /l/c (banner at the bottom), /l/cv (cover)
png("/l/l0.png", 120, 60, 0x2050a0)
png("/l/l1.png", 120, 60, 0xa05020)
png("/l/l.png", 160, 80, 0x404040)
png("/l/c.png", 240, 40, 0x303030)
png("/l/cv.png", 240, 320, 0x402818)

# ---- /u/font.hy (DrawUtil.loadFont): s32 byte count, then 18 bytes a glyph. A glyph is 11x11 pixels:
# even rows take byte A (x0..7) and the top 3 bits of byte B (x8..10); odd rows take the low 4 bits of
# that byte B (x0..3) and bits 7..1 of byte C (x4..10). Each placeholder glyph draws its own index in
# a 3x5 digit font, so every glyph index 0..255 the menus and tables use is covered and tellable apart.
DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def glyph(n):
    rows = [[0] * 11 for _ in range(11)]
    for k, ch in enumerate("%03d" % n):
        for i, bit in enumerate(DIGITS[int(ch)]):
            rows[3 + i // 3][k * 4 + i % 3] = int(bit)
    out = bytearray(18)
    pos = 0
    for y, r in enumerate(rows):
        if y % 2 == 0:
            for x in range(8):
                out[pos] |= r[x] << (7 - x)
            pos += 1
            for x in range(3):
                out[pos] |= r[8 + x] << (7 - x)
        else:
            for x in range(4):
                out[pos] |= r[x] << (3 - x)
            pos += 1
            for x in range(7):
                out[pos] |= r[4 + x] << (7 - x)
            pos += 1
    return bytes(out)


font = b"".join(glyph(n) for n in range(256))
write("/u/font.hy", Data().s32(len(font)).raw(font))

# ---- /u/n0../u/n6 digit strips (DrawUtil.glyphSizes {cell w, h}): digits 0-9 then marks 10.. (drawAligned
# draws mark f at cell f+10; marks 0..3 are used) -> 14 cells. n0 is also cut at (180,0,40,22) for "miss".
for i, (w, h) in enumerate([(18, 22), (6, 8), (6, 7), (12, 17), (9, 12), (5, 7), (24, 31)]):
    png("/u/n%d.png" % i, 14 * w, h, 0xf0e0a0)

# ---- /u/heroPic: the hero picture on the home page (drawn bottom-centred at 47,126 in a 64x56 panel)
png("/u/heroPic.png", 60, 54, 0x3060c0)

# ---- /u/ut (GameMenu.uiSprites, AnimSprite): paintPart cuts rects 0..57; drawPartsAt draws frames 0..20.
# The selected looks (rect 42 of 42/43, frames 12/20 of 11/19, 16 of 15) have their own colour.
ut_rects = [(12, 12)] * 65
for i, wh in {0: (240, 16), 16: (16, 7), 17: (20, 12), 21: (72, 8), 22: (33, 33), 23: (16, 16), 24: (33, 33),
              25: (67, 7), 27: (8, 8), 29: (12, 13), 30: (12, 13), 31: (12, 10), 34: (14, 14), 35: (14, 14),
              39: (29, 27), 40: (29, 27), 41: (60, 7), 42: (70, 24), 43: (70, 24), 47: (15, 9), 48: (33, 9),
              58: (120, 20), 59: (112, 24), 60: (28, 28), 61: (44, 20), 62: (100, 14), 63: (112, 24),
              64: (44, 20)}.items():
    ut_rects[i] = wh
ut_frames = [[] for _ in range(21)]
for f in range(7):                      # page titles, drawn at (120, 0)
    ut_frames[f] = [[58, 0, -60, 4]]
for f in (11, 12, 19, 20):              # small buttons, normal (11, 19) and selected (12, 20)
    ut_frames[f] = [[61 if f % 2 else 64, 0, -22, -10]]
ut_frames[13] = [[62, 0, -50, -7]]      # title plate
ut_frames[15], ut_frames[16] = [[59, 0, -56, -12]], [[63, 0, -56, -12]]  # menu item, normal and selected
ut_frames[17] = [[60, 0, -14, -14]]     # item slot
anim_sprite("/u/ut", ut_rects, ut_frames, [[0]], 0x806040, sel=(42, 63, 64), sel_rgb=0xc05020)

# ---- /u/ui (GameDataLoader.uiSheet, AnimSprite): frames 0,1 HUD panel, 2 hp bar, 3 energy bar, 4..7 pet
# portrait (4 + petLevels[pet][0]), 8 pet hp bar, 9 bottom bar (at 120,bottom), 10,11 kill-count banner
# (at 240,80), 12 bottom overlay, 13 title plate; rects 21..24 the status icons (18 + effect 3..6).
ui_rects = [(96, 32), (57, 4), (16, 16), (140, 30), (64, 24), (100, 14)] + [(20, 20)] * 19
ui_frames = [[[0, 0, 0, 0]], [[0, 0, 0, 0]], [[1, 0, 36, 10]], [[1, 0, 36, 18]]] + [[[2, 0, 34, 30]]] * 4 + \
            [[[1, 0, 51, 36]], [[3, 0, -70, -30]], [[4, 0, -64, -24]], [[4, 0, -64, -24]], [], [[5, 0, -50, -7]]]
anim_sprite("/u/ui", ui_rects, ui_frames, [[0]], 0x505070)

# ---- /u/mon (GameScreen overlay sprite, AnimSprite at 228,317): one looping anim
anim_sprite("/u/mon", [(24, 24)], [[[0, 0, -24, -24]]], [[0, 0]], 0x907030)

# ---- /u/p (GameMenu.spriteSheet, SpriteSheet): frames 0..4 quality backgrounds (unitStats[..][3]),
# 5..16 icons (unitStats[..][0], tileFlags[..][5]); anim i shows frame i (items flying to the hero).
P_FRAMES = 17
sprite_sheet("/u/p", [(26, 26), (18, 18)],
             [[[0, 0, -13, -13]]] * 5 + [[[1, 0, -9, -9]]] * (P_FRAMES - 5),
             [[i] for i in range(P_FRAMES)], 0x9090a0)

# ---- /n/face (bubbles over actors, SpriteSheet): 12 anims of 4 frames (SequenceManager uses 8 and 10)
sprite_sheet("/n/face", [(16, 16)], [[[0, 0, -8, -16]]], [[0] * 4] * 12, 0xffffff)
# ---- /n/effect (EffectPool effects, SpriteSheet): 8 anims of 4 frames (2 stun, 3 heal, 4 level-up, 6 chest)
sprite_sheet("/n/effect", [(24, 24)], [[[0, 0, -12, -24]]], [[0] * 4] * 8, 0xffe080)

# ---- /f/<n> dialogue portraits (AnimSprite, drawn at (0,260) on the left or (240,260) on the right)
anim_sprite("/f/0", [(64, 80)], [[[0, 0, 0, -80]]], [[0], [0], [0]], 0x3060c0)
anim_sprite("/f/1", [(64, 80)], [[[0, 0, -64, -80]]], [[0], [0], [0]], 0x60a040)

# ---- /s/nh.hy (TextBox.portraitTable, byte[][]): [speaker type, speaker id, portrait /f/<n>, side 0 left 1 right]
write("/s/nh.hy", bytes2d(Data(), [[6, 0, 0, 0], [2, 1, 1, 1]]))

# ---- /s/arg.hy (GameDataLoader.loadHeader): s8 first stage
write("/s/arg.hy", Data().u8(0))
# ---- /w/wn.hy (worldNames, short[][] glyphs per stage) and /s/wm.hy (worldMap rows [stage, startX, startY])
write("/w/wn.hy", shorts2d(Data(), [[200, 201, 202], [203, 204, 205]]))
write("/s/wm.hy", shorts2d(Data(), [[0, 120, 200], [1, 120, 200]]))
# ---- /u/wmi.hy (GameMenu map view): blockRects [x, y, w, h, mark] per stage, then wallRects [x, y, w, h]
write("/u/wmi.hy", shorts2d(shorts2d(Data(), [[100, 100, 60, 80, 0], [200, 100, 60, 80, 0]]), [[160, 136, 40, 8]]))
# ---- /s/h.hy (GameMenu.spriteTable, short[][]; loaded, read by nothing): one row
write("/s/h.hy", shorts2d(Data(), [[1, 2, 3]]))

# ---- /d/init.hy (GameManager.loadResources): s16 hero level, s32 gold; u8 n + n x (s16 type, s16 id) worn;
# u8 n + n x (s16 type, s16 id, s16 count) bag; u8 n + n x (s16 type, s16 id) quick slots
d = Data().s16(1).s32(2000)
d.u8(4).s16(1, 0, 2, 0, 3, 0, 4, 0)                                            # iron sword, robe, pendant, ring
d.u8(4).s16(1, 1, 1, 5, 1, 5, 5, 2, 2, 5, 0, 10)                              # blade, 5 potions, 2 gems, 10 jade
d.u8(2).s16(5, 1, 8, 0)                                                        # potion, flame slash
write("/d/init.hy", d)

# ---- /d/i.hy (GameData.loadUnitTables): for type 1..5: unitNames (names, glyph short[][]) then unitStats:
# [icon frame, level, price (buy x20, sell x5), quality 0..4, sockets (type 5: 0 potion 1 gem 2 other),
#  pairs n, n x (stat, value)]; stat 16 = heal; stats 1 dodge 2 crit 7 hp 8 attack 9 magic 10 agility 11 defence
units = {
    1: ([[210, 211], [212, 213]], [[8, 1, 10, 0, 1, 1, 8, 5], [9, 1, 30, 1, 2, 2, 8, 12, 2, 5]]),
    2: ([[214, 215], [216, 217]], [[10, 1, 8, 0, 0, 1, 11, 5], [11, 1, 25, 1, 1, 2, 11, 12, 7, 30]]),
    3: ([[218, 219]], [[12, 1, 20, 2, 0, 1, 9, 8]]),
    4: ([[220, 221]], [[13, 1, 20, 2, 0, 1, 10, 6]]),
    5: ([[222, 223], [224, 225], [226, 227]], [[5, 1, 0, 3, 2, 0], [6, 1, 2, 0, 0, 1, 16, 50], [7, 1, 25, 2, 1, 1, 8, 5]]),
}
d = Data()
for t in range(1, 6):
    shorts2d(d, units[t][0])
    shorts2d(d, units[t][1])
write("/d/i.hy", d)

# ---- /d/we.hy (GameData.weaponTable, byte[][] per weapon id): [/c/w<n>, /c/e<n>, attack script]
write("/d/we.hy", bytes2d(Data(), [[0, 0, 1], [1, 1, 2]]))
# ---- /d/es.hy (GameData.effectData, byte[][][]; loaded by nothing): one empty entry
write("/d/es.hy", Data().s16(1).u8(1).u8(0))

# ---- /d/hs.hy (skills): names (glyphs), descriptions (glyphs), tileFlags [script (-1 passive), level
# (< 0: learned by event, bit -level), active: magic bonus, +per level, energy / passive: stat, value,
# +per level; icon frame, cooldown, upgrade gold per level, preview anim]
write("/d/hs.hy", shorts2d(shorts2d(shorts2d(Data(), [[230, 231], [232, 233], [234, 235]]),
                                    [[236, 237, 238], [239, 240, 241], [242, 243, 244]]),
                           [[3, 1, 5, 2, 50, 14, 100, 200, 3], [-1, 1, 7, 20, 10, 15, 0, 150, 0],
                            [8, -1, 10, 3, 80, 16, 150, 300, 3]]))

# ---- /d/hero.hy: heroNames (String[] by Hero.level), heroLevels [max energy, energy regen, step, stats 1..6,
# per-level hp, attack, magic, agility, defence, resists 12..15], heroSkills (anim, facing mode) per action
d = strings(Data(), [u"\u4e3b\u89d2", u"\u72d0\u7075"])
shorts2d(d, [[200, 5, 4, 5, 5, 0, 0, 0, 0, 10, 2, 2, 1, 1, 0, 0, 0, 0],
             [300, 8, 5, 10, 10, 5, 0, 0, 0, 15, 4, 4, 2, 2, 10, 10, 10, 10]])
shorts2d(d, [[0, 0, 1, 0, 2, 0, 3, 0], [4, 0, 5, 0, 6, 0, 7, 0]])
write("/d/hero.hy", d)

# ---- /d/pet.hy: petStats (names, glyphs), petLevels [image, evolves to (-1 none), quality, script,
# transformed hero level, transformed script, start level, stats 1..6, per-level hp atk magic agi def,
# resists 12..15, menu anim, evolved preview anim, evolve cost / 20], petSkills (anim, mode) per action
d = shorts2d(Data(), [[245, 246], [247, 248, 249]])
shorts2d(d, [[0, 1, 1, 5, 1, 4, 1, 5, 5, 0, 0, 0, 0, 6, 2, 2, 1, 1, 0, 0, 0, 0, 0, 0, 10],
             [1, -1, 2, 5, 1, 4, 1, 8, 8, 5, 0, 0, 0, 9, 3, 3, 2, 2, 5, 5, 5, 5, 0, 0, 20]])
bytes2d(d, [[0, 0, 1, 0, 2, 0, 3, 0]] * 2)
write("/d/pet.hy", d)

# ---- /d/enemy.hy: enemyNames (String[]), enemyStats [level (-1 = hero's), stage, stats 1..6, per-level hp
# atk magic agi def, resists 12..15], enemySkills (anim, mode) per action
d = strings(Data(), [u"\u58eb\u5175", u"\u5934\u9886"])
shorts2d(d, [[1, 0, 3, 3, 0, 0, 0, 0, 4, 1, 1, 1, 1, 0, 0, 0, 0],
             [3, 0, 5, 10, 10, 0, 0, 0, 15, 2, 2, 1, 2, 0, 0, 0, 0]])
bytes2d(d, [[0, 0, 1, 0, 2, 0, 3, 0]] * 2)
write("/d/enemy.hy", d)

# ---- /d/bf.hy (battleFormations): [chance %, duration, n, n x (effect, value)]
write("/d/bf.hy", shorts2d(Data(), [[30, 50, 1, 3, 5], [20, 40, 1, 2, 0]]))
# ---- /d/shop.hy (shopItems, byte[][][]): groups of [type, id, count]; 0 the shop, 1 a locked chest's price
d = Data().s16(2)
for g in ([[5, 1, 1], [1, 1, 1], [2, 1, 1], [5, 2, 1]], [[5, 1, 2], [3, 0, 1]]):
    d.u8(len(g))
    for e in g:
        d.u8(len(e)).u8(*e)
write("/d/shop.hy", d)

# ---- /s/t.hy (quest log): questNames (titles) then questTexts (texts), glyphs; quest i = flag i, 0 unused
write("/s/t.hy", shorts2d(shorts2d(Data(), [[], [250, 251], [252, 253]]),
                          [[], [250, 251, 1, 2, 3, 4], [252, 253, 5, 6, 7, 8]]))
# ---- /s/n.hy (nameTable, String[]): names of the signs (type 5 actors, by tag)
write("/s/n.hy", strings(Data(), [u"\u8def\u724c", u"\u544a\u793a"]))

# ---- /ai/ac.hy (ScriptRunner): s32 instruction count; per instruction u8 length + bytes, byte 0 = opcode.
# 20 n n label (script n, started by ScriptRunner(owner, base).play(n - base)); 22 a play action a
# (owner.moveByDirection) and allot its time; 23 t wait t frames; 24 dur step lo hi move forward
# (step < 0: back) step px a frame for lo..hi frames; 25 hit (15 bytes, see below); 26 wait for 22/24;
# 27 1 lo hi shake; 30 area effect; 33 target formation; 31 end.
# 25: [25, target (0 touched by reach box, 1 all foes), kind (0 attack, 1 magic), weight, pct lo, hi,
#      x lo, hi, y lo, hi, speed, angle lo, hi, frames lo, hi] (damage numbers rise: speed -2, angle 90);
#      every value is a signed byte, so a damage percent is at most 127
HIT = [0, 0, 0, 100, 100, 0, 0, -40, -40, -2, 90, 90, 15, 15]


def hit(target, kind, pct):
    return [25, target, kind] + HIT[2:3] + [pct, pct] + HIT[5:]


ac = [
    [20, 0, 0], [22, 3], [26], [31],                                                 # 0 hero cast
    [20, 1, 1], [22, 2], hit(0, 0, 100), [26], [31],                                 # 1 weapon 0 attack
    [20, 2, 2], [22, 2], hit(0, 0, 120), [26], [31],                                 # 2 weapon 1 attack
    [20, 3, 3], [22, 3], [27, 1, 5, 5], hit(1, 1, 110), [26], [31],                  # 3 skill 0
    [20, 4, 4], [22, 2], hit(0, 0, 125), [26], [31],                                 # 4 transformed attack
    [20, 5, 5], [22, 2], hit(0, 0, 80), [26], [22, 0], [23, 20], [31],               # 5 pet
    [20, 6, 6], [22, 1], [24, 0, 2, 10, 20], [26], [22, 2], hit(0, 0, 100), [26],
    [22, 1], [24, 0, -2, 10, 20], [26], [22, 0], [23, 10], [31],                     # 6 soldier (walks there and back)
    [20, 7, 7], [22, 2], [27, 1, 5, 5], hit(0, 0, 120), [33, 1, 0], [26],
    [30, 1, 2, 30, 100, 100, 12, 12], [22, 0], [23, 30], [31],                       # 7 boss
    [20, 8, 8], [22, 3], [27, 1, 8, 8], hit(1, 1, 125), [26], [31],                  # 8 skill 2
]
d = Data().s32(len(ac))
for ins in ac:
    assert all(-128 <= v <= 127 for v in ins), ins   # ScriptRunner reads signed bytes
    d.u8(len(ins), *ins)
write("/ai/ac.hy", d)

# ---- the hero's frame sheets /c/<name> (LayerSheet) in the Hero's slots: 0 h body, 1 s shadow,
# 2 w<n> weapon, 3 e<n> weapon glow, 4 t transformed body, 5 s1 cast flare
sheet2("h", [(24, 40)], [[[0, 0, -12, -40]], [[0, 0, -12, -42]], [[0, 0, -10, -40]], [[0, 0, -12, -41]]], 0x3060c0)
sheet2("s", [(24, 6)], [[[0, 0, -12, -3]]], 0x202020)
sheet2("s1", [(48, 48)], [[[0, 0, -24, -56]]], 0xffa000)
sheet2("t", [(32, 48)], [[[0, 0, -16, -48]], [[0, 0, -14, -48]]], 0xc03030)
for n, rgb in ((0, 0xc0c0c0), (1, 0x60e0e0)):
    sheet2("w%d" % n, [(6, 24)], [[[0, 0, 10, -34]], [[0, 0, 12, -28]]], rgb)
    sheet2("e%d" % n, [(6, 6)], [[[0, 0, 10, -40]]], 0xff4040 if n == 0 else 0x40c0ff)

# ---- /n/hero.hy (FrameAnimation.loadFrames): s16 frame count, per frame s8 part count, parts
# [slot, sheet frame, dx, dy] (bytes); s16 anim count, per anim s16 length + RLE s16; s16 box count,
# per frame s16 length + s16 [reach top, bottom, left, right, body top, bottom, left, right]
HF = [[[1, 0, 0, 0], [0, 0, 0, 0], [2, 0, 0, 0], [3, 0, 0, 0]],     # 0 stand
      [[1, 0, 0, 0], [0, 1, 0, 0], [2, 0, 0, 0], [3, 0, 0, 0]],     # 1 step
      [[1, 0, 0, 0], [0, 2, 0, 0], [2, 1, 0, 0], [3, 0, 2, 6]],     # 2 attack
      [[1, 0, 0, 0], [0, 3, 0, 0], [5, 0, 0, 0]],                   # 3 cast
      [[1, 0, 0, 0], [4, 0, 0, 0]],                                 # 4 transformed
      [[1, 0, 0, 0], [4, 1, 0, 0]]]                                 # 5 transformed attack
HA = [[0], [0, 0, 1, 1], [2] * 4, [3] * 6, [4], [4, 4, 5, 5], [5] * 4, [5] * 6]
BOX, BOX_HIT = [-32, 8, -24, 24, -8, 0, -8, 8], [-40, 12, -32, 32, -8, 0, -8, 8]
d = Data().s16(len(HF))
for parts in HF:
    d.u8(len(parts))
    for p in parts:
        d.u8(*p)
d.s16(len(HA))
for a in HA:
    d.s16(len(rle(a)), *rle(a))
d.s16(len(HF))
for i in range(len(HF)):
    b = BOX_HIT if i in (2, 5) else BOX
    d.s16(len(b), *b)
write("/n/hero.hy", d)

# ---- /a/<track>.mid (SoundPlayer): silent MIDI, format 0, one track holding only end-of-track
for track in range(4):
    write("/a/%d.mid" % track, b"MThd" + bytes([0, 0, 0, 6, 0, 0, 0, 1, 0, 96]) + b"MTrk" + bytes([0, 0, 0, 4, 0, 0xFF, 0x2F, 0]))
