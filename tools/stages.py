"""Writes the two shipped stages (0 and 1): stage headers /w/<n>.hy, tile maps /m/<n>.hy with
their tile sets /m/<n>m and /m/<n>c, chest tables /d/s<n>.hy, actor sheets /n/<id>.hy + /n/<id/10>,
the pet sheet /n/p<n>, and the stage scripts /s/d<n>.hy (strings) and /s/e<n>.hy (commands).
Art is blank: flat-fill PNGs. Run: python3 tools/stages.py"""
import hy

# ---- ids shared with tools/ui.py (the game tables) ----
MUSIC = (1, 2)          # /a/<track>.mid played in stage 0 and stage 1
ENEMY_ROW = 0           # enemy row (/d/enemy.hy) of the stage-0 enemy, type 7
BOSS_ROW = 1            # enemy row of the stage-1 boss, type 8
ENEMY_AI = 6            # /ai/ac behaviour of the enemy (Character data[12])
BOSS_AI = 7             # /ai/ac behaviour of the boss
POTION = (5, 1)         # (kind, id) of the potion given by the talk and the chest
CHEST_ITEM = (1, 1)     # (kind, id) in the locked chest
SKILL = 2               # skill row (/d/hs.hy) taught by the talk (kind 8; tileFlags[2][1] = -1)
PET = 0                 # pet row (/d/pet.hy) given by the talk (kind 9)
PETS = (0, 1)           # pet rows: data /n/p<id>.hy, image /n/p<petLevels[id][0]> (= id)
SHOP_GROUP = 0          # shopItems row sold by the stage-1 sign (8/2)
LOCKED_SHOP = 1         # shopItems row that prices the locked chest (its variant)

# ---- flags: GameDataLoader.flagBytes (scripts) and flagBits (chests opened) ----
F_INTRO, F_TALK, F_CHOICE, F_SAVE, F_BOSS = 100, 101, 102, 103, 104
CHEST_BIT, LOCKED_BIT = 10, 11
QUEST = 1               # quest-log entry 1 of /s/t.hy (tools/ui.py): its flag 1..98 in progress, -1 done

# ---- actor sprite ids: data /n/<id>.hy, image /n/<id/10> ----
ID_HERO, ID_ZONE, ID_NPC, ID_CHEST, ID_SIGN, ID_ENEMY, ID_BOSS = 0, 1, 10, 20, 30, 40, 50


def px(col, row):
    """Pixel position (centre) of a tile."""
    return col * 16 + 8, row * 16 + 8


# ---------------------------------------------------------------- tile maps
# /m/<n>.hy: u8 cols, u8 rows, cols*rows x (layer-0 byte, layer-1 byte), cols*rows attribute bytes.
# Layer bytes: bits 0-5 tile index in /m/<n>m (layer 0) or /m/<n>c (layer 1), bits 6-7 flip;
# 63 = none (layer 0: black). Each tile set is one flat 16x16 tile: floor (m), wall (c).
# Attributes (Creature.hitsWall): 0 wall, 9..17 flag tile (blocks, the hero runs script 16 [1]==value),
# -1 open floor.
FLOOR, WALL = -1, 0


def tile_map(n, cols, rows, doors):
    cells, attrs = bytearray(), bytearray()
    for r in range(rows):
        for c in range(cols):
            if (c, r) in doors:
                cells += bytes([63, 63])
                attrs.append(doors[(c, r)])
            elif r in (0, rows - 1) or c in (0, cols - 1):
                cells += bytes([0, 0])
                attrs.append(WALL & 255)
            else:
                cells += bytes([0, 63])
                attrs.append(FLOOR & 255)
    hy.write("/m/%d.hy" % n, bytes([cols, rows]) + cells + attrs)
    hy.png("/m/%dm.png" % n, 16, 16, 0x6a8a4a)   # floor
    hy.png("/m/%dc.png" % n, 16, 16, 0x5a4a3a)   # wall


# ---------------------------------------------------------------- actor sheets
# /n/<id>.hy (GameDataLoader.readSprite, CharacterUnit.loadSpriteData):
#   u8 parts, parts x [h, w, srcX, srcY] (rectangles of the image)
#   u8 cells, cells x (u8 n, n x [part, flags, dx, dy])  (dx, dy from the actor's position)
#   u8 anims, anims x (u8 len, len/2 repeat counts, len/2 cell indices)
#   s16 boxes (one per cell), each s16 8, then 8 shorts: 0-3 top, bottom, left, right of the
#   reach/attack box (objects: the box the hero touches), 4-7 the same for the body (blocks).
def sheet(path, w, h, cells, anims, boxes):
    d = hy.Data()
    d.u8(len(cells))
    for (ch, cw) in cells:
        d.u8(ch, cw, 0, 0)
    d.u8(len(cells))
    for i, (ch, cw) in enumerate(cells):
        d.u8(1).u8(i, 0, -(cw // 2), -ch + 2)
    d.u8(len(anims))
    for cell in anims:
        d.u8(2, 4, cell)           # 4 frames of one cell
    d.s16(len(boxes))
    for b in boxes:
        d.s16(8).s16(*b)
    hy.write(path, d)


def sheets():
    # NPC (type 3, obstacle): 24x32, body blocks
    sheet("/n/%d.hy" % ID_NPC, 24, 32, [(32, 24)], [0, 0], [(-32, 4, -14, 14, -10, 4, -10, 10)])
    hy.png("/n/%d.png" % (ID_NPC // 10), 24, 32, 0x3070c0)
    # chest (type 4): anim 0 shut, anim 1 open (lower half only)
    sheet("/n/%d.hy" % ID_CHEST, 24, 16, [(16, 24), (8, 24)], [0, 1],
          [(-22, 14, -20, 20, -12, 4, -12, 12)] * 2)
    hy.png("/n/%d.png" % (ID_CHEST // 10), 24, 16, 0xc09020)
    # sign (type 5)
    sheet("/n/%d.hy" % ID_SIGN, 16, 24, [(24, 16)], [0, 0], [(-26, 14, -20, 20, -8, 4, -8, 8)])
    hy.png("/n/%d.png" % (ID_SIGN // 10), 16, 24, 0x806040)
    # enemy (type 7), boss (type 8), pets: 40 animations (0 idle, 1 walk, 2 attack, 3 hurt...), one cell
    sheet("/n/%d.hy" % ID_ENEMY, 24, 32, [(32, 24)], [0] * 40, [(-40, 12, -24, 24, -24, 2, -10, 10)])
    hy.png("/n/%d.png" % (ID_ENEMY // 10), 24, 32, 0xb03030)
    sheet("/n/%d.hy" % ID_BOSS, 40, 48, [(48, 40)], [0] * 40, [(-56, 16, -32, 32, -40, 2, -18, 18)])
    hy.png("/n/%d.png" % (ID_BOSS // 10), 40, 48, 0x701070)
    for p in PETS:
        sheet("/n/p%d.hy" % p, 16, 16, [(16, 16)], [0] * 40, [(-24, 10, -18, 18, -14, 2, -7, 7)])
        hy.png("/n/p%d.png" % p, 16, 16, (0xe0e0e0, 0xa0e0ff)[p])


# ---------------------------------------------------------------- stage headers
# /w/<n>.hy (GameDataLoader.readStage): UTF name, b music track, b map id (/m/<id>.hy),
# b tile set m (/m/<b>m), b tile set c (/m/<b>c), u8 actors, actors x
# (s16 sprite id, s16 x, s16 y, u8 14, 14 flag bytes):
#   [0] animation, [1] kind bits (0x02 event zone type 2, 0x04 obstacle 3, 0x08 chest 4,
#   0x10 sign 5, 0x20 the hero's place 6, 0x40 enemy 7, 0x80 boss 8; bit 0x01 hidden),
#   [2..9] box top, bottom, left, right (s16 each; types 2, 6, 7, 8; zeros = default box),
#   [10..11] tag (s16: event id / flagBits index / nameTable index / enemy row),
#   [12] chest: /d/s<n> row, enemy: /ai/ac behaviour; [13] chest: 1 = locked (bought), enemy: level.
def actor(sid, pos, kind, tag=0, d12=0, d13=0, box=(0, 0, 0, 0)):
    return (sid, pos, kind, tag, d12, d13, box)


def stage(n, name, track, actors):
    d = hy.Data().utf(name).u8(track, n, n, n, len(actors))
    for sid, (x, y), kind, tag, d12, d13, box in actors:
        d.s16(sid, x, y).u8(14).u8(0, kind).s16(*box).s16(tag).u8(d12, d13)
    hy.write("/w/%d.hy" % n, d)


# ---------------------------------------------------------------- chest tables
# /d/s<n>.hy (GameDataLoader.loadBattleData): s16 lowest and s16 highest level of enemies whose
# level follows the hero's, then short[][][]: s16 chests, each u8 entries, each
# u8 4 + [kind, id, amount, chance per 1000] (kind 6 = gold; amount..2*amount given).
def chests(n, low, high, rows):
    d = hy.Data().s16(low, high, len(rows))
    for row in rows:
        d.u8(len(row))
        for e in row:
            d.u8(4).s16(*e)
    hy.write("/d/s%d.hy" % n, d)


# ---------------------------------------------------------------- scripts
# /s/d<n>.hy: s16 count, UTF strings. /s/e<n>.hy: s16 count, each u8 len + bytes (opcode first).
# Command layouts: SequenceManager (executeOp); b = one byte, w = two bytes (signed 16-bit).
def b(*v):
    return [x & 255 for x in v]


def w(*v):
    out = []
    for x in v:
        out += [(x >> 8) & 255, x & 255]
    return out


def conds(*pairs):                      # cond list: n, then (w flag, b value)
    out = b(len(pairs))
    for f, v in pairs:
        out += w(f) + b(v)
    return out


def say(kind, who, s):                  # 20 dialogue, waits for the key; kind 0: who 3 plain, 2 box
    return b(20, kind, who, 0, 0) + w(s)


def move(mode, kind, tag, dx, dy, frames):   # 2 move an actor
    return b(2, mode, kind, tag) + w(dx, dy, frames) + b(-1, 0)


def camera(kind, x, y, frames):         # 1 camera
    return b(1, kind) + w(x, y, frames)


def script(n, strings, cmds):
    d = hy.Data().s16(len(strings))
    for s in strings:
        d.utf(s)
    hy.write("/s/d%d.hy" % n, d)
    e = hy.Data().s16(len(cmds))
    for c in cmds:
        e.u8(len(c)).u8(*c)
    hy.write("/s/e%d.hy" % n, e)


END = b(12)
STEP_BACK = move(1, 6, 0, 0, 4, 10)      # hero walks 40 px down, out of the talk zone

# Stage 0 (20x30 tiles): walls round the edge, door (flag tile 9) at (10,0) to stage 1.
S0_START, S0_ARRIVE = px(10, 25), px(10, 2)
S0_DOOR = (10, 0)
S0 = [
    actor(ID_HERO, S0_START, 0x20),
    actor(ID_NPC, px(5, 12), 0x04, tag=1),
    actor(ID_ZONE, px(5, 12), 0x02, tag=1, box=(6, 30, -20, 20)),   # just below the NPC
    actor(ID_CHEST, px(14, 12), 0x08, tag=CHEST_BIT, d12=0),
    actor(ID_CHEST, px(16, 12), 0x08, tag=LOCKED_BIT, d12=LOCKED_SHOP, d13=1),
    actor(ID_SIGN, px(10, 20), 0x10, tag=0),
    actor(ID_ENEMY, px(4, 5), 0x40, tag=ENEMY_ROW, d12=ENEMY_AI, d13=1),
]
# Stage 1 (20x20 tiles): door (flag tile 10) at (10,19) back to stage 0.
S1_ARRIVE = px(10, 17)
S1_DOOR = (10, 19)
S1 = [
    actor(ID_HERO, S1_ARRIVE, 0x20),
    actor(ID_SIGN, px(4, 15), 0x10, tag=1),
    actor(ID_BOSS, px(10, 5), 0x80, tag=BOSS_ROW, d12=BOSS_AI, d13=1),
]

S0_TEXT = [
    "欢迎来到诛神之战！",                    # 0
    "北面的石门通往魔窟，头目就在门后。",    # 1
    "少侠请留步，可愿助我一臂之力？",        # 2 question
    "愿意",                                  # 3
    "不了",                                  # 4
    "多谢少侠！这些东西请收下。",            # 5
    "可惜……少侠改变主意再来找我。",          # 6
    "北门后的头目就拜托少侠了。",            # 7
    "这里是存档点，要存档吗？",              # 8 question
    "存档",                                  # 9
    "取消",                                  # 10
    "存档完毕。",                            # 11
]
S0_CMDS = [
    # entry (new game): place the hero, talk, pan the camera to the door and back
    b(10) + conds((F_INTRO, 0)),
    move(0, 6, 0, S0_START[0], S0_START[1], 0),
    say(0, 3, 0),
    camera(0, S0_DOOR[0] * 16 + 8, S0_DOOR[1] * 16 + 8, 30),
    say(0, 3, 1),
    camera(2, 6, 0, 30),
    b(26) + w(F_INTRO) + b(0, 1),
    END,
    # talk (the hero walks into zone 1), first time: the NPC speaks as actor (2, 1), portrait /f/1
    # (/s/nh.hy); a choice; yes gives gold, potions, a skill and the pet, sets F_TALK and takes the quest
    b(19, 1) + conds((F_TALK, 0)),
    say(2, 1, 2),
    b(8, 0) + w(F_CHOICE, 2),
    b(32, 1) + w(F_CHOICE),
    b(33, 1, 0),
    b(5, 0, 6, 0) + w(5),                            # 500 gold
    b(5, 0, POTION[0], POTION[1]) + w(3),            # 3 potions
    b(5, 0, 8, SKILL) + w(1),                        # a skill
    b(5, 0, 9, PET) + w(1),                          # the pet
    b(26) + w(F_TALK) + b(0, 1),
    b(26) + w(QUEST) + b(0, 1),
    say(2, 1, 5),
    b(34, 1),
    b(33, 1, 1),
    say(2, 1, 6),
    b(34, 1),
    b(36, 1),
    b(35, 1),
    STEP_BACK,
    END,
    # talk, after the rewards
    b(19, 1) + conds((F_TALK, 1)),
    say(2, 1, 7),
    STEP_BACK,
    END,
    # sign (fire key): save on yes
    b(18, 5, 0) + conds(),
    b(8, 0) + w(F_SAVE, 8),
    b(29, 2) + conds((F_SAVE, 0)),
    b(23),
    say(0, 2, 11),
    b(31, 2),
    END,
    # door tile 9: to stage 1, arriving above its door, facing up
    b(16, 9, 1, 0) + w(*S1_ARRIVE) + b(0),
]

S1_TEXT = [
    "魔窟深处，阴风阵阵……",                  # 0
    "大胆凡人，竟敢闯入此地！",              # 1 (the boss)
    "路牌：可从这里前往各地，也可在此购物。", # 2
]
S1_CMDS = [
    # entry, first time: cut-scene, pan to the boss, the boss speaks, pan back, wake the boss; the quest,
    # if taken, is done
    b(10) + conds((F_BOSS, 0)),
    b(8, 3, 0, 0),
    say(0, 3, 0),
    camera(2, 8, BOSS_ROW, 20),
    say(8, BOSS_ROW, 1),
    camera(2, 6, 0, 20),
    b(3, 4, 8, -1, 1),
    b(26) + w(F_BOSS) + b(0, 1),
    b(29, 1) + conds((QUEST, 1)),
    b(26) + w(QUEST) + b(0, -1),
    b(31, 1),
    END,
    # entry, later: wake the boss
    b(10) + conds((F_BOSS, 1)),
    b(3, 4, 8, -1, 1),
    END,
    # sign (fire key): world-map travel, then the shop
    b(18, 5, 1) + conds(),
    say(0, 3, 2),
    b(28, 0),
    b(28, 1),
    b(8, 4),
    b(8, 2, 0, SHOP_GROUP),
    END,
    # door tile 10: back to stage 0, arriving below its door, facing down
    b(16, 10, 0, 0) + w(*S0_ARRIVE) + b(1),
]


def main():
    tile_map(0, 20, 30, {S0_DOOR: 9})
    tile_map(1, 20, 20, {S1_DOOR: 10})
    sheets()
    stage(0, "青云村", MUSIC[0], S0)
    stage(1, "魔窟", MUSIC[1], S1)
    chests(0, 1, 5, [[(6, 0, 100, 1000), (POTION[0], POTION[1], 2, 1000)],
                     [(CHEST_ITEM[0], CHEST_ITEM[1], 1, 1000)]])
    chests(1, 3, 10, [[(6, 0, 200, 1000)]])
    script(0, S0_TEXT, S0_CMDS)
    script(1, S1_TEXT, S1_CMDS)
    # the stage-1 cut-scene (8/3): lines of font glyphs /s/tt0.hy, picture /u/tt0
    hy.write("/s/tt0.hy", hy.Data().s16(2).u8(3).s16(0, 1, 2).u8(2).s16(3, 4))
    hy.png("/u/tt0.png", 240, 120, 0x202040)


if __name__ == "__main__":
    main()
