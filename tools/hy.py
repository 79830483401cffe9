"""Writers shared by the resource scripts: big-endian data as java.io.DataInputStream
reads it, and blank (flat-fill) PNG art. Files go under src/main/resources."""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Data:
    """Collects the bytes of one data file, field by field."""

    def __init__(self):
        self.out = bytearray()

    def u8(self, *v):
        for x in v:
            self.out += struct.pack(">B", x & 0xFF)
        return self

    def s16(self, *v):
        for x in v:
            self.out += struct.pack(">H", x & 0xFFFF)
        return self

    def s32(self, *v):
        for x in v:
            self.out += struct.pack(">I", x & 0xFFFFFFFF)
        return self

    def utf(self, s):
        b = s.encode("utf-8")
        self.out += struct.pack(">H", len(b)) + b
        return self

    def raw(self, b):
        self.out += bytes(b)
        return self


def write(path, data):
    """Writes data (bytes or Data) to path under the resources root."""
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data.out if isinstance(data, Data) else data)


def png(path, w, h, rgb=0x808080, h2=0, rgb2=0):
    """Writes a w x h PNG filled with one colour; its last h2 rows with rgb2."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    def row(c):
        return b"\0" + bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255]) * w
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row(rgb) * (h - h2) + row(rgb2) * h2)) + chunk(b"IEND", b""))
