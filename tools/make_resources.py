#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/res/<id>.

Placeholder art: plain one-colour PNGs sized for the screens that draw them,
MIDI files with no notes, the level boards in the format LevelDecoder.decode
reads, and the animation data LevelLoader2 reads, drawn with solid-colour tiles
only. Run it from the project's root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources", "res")


def put(res_id, data):
    with open(os.path.join(OUT, str(res_id)), "wb") as f:
        f.write(data)


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


IMAGES = {
    587465199: (48, 10, (90, 90, 140)),   # soft-key labels: three 16 px frames side by side
    570687984: (9, 5, (200, 200, 200)),   # arrow above a menu list
    570687985: (9, 5, (200, 200, 200)),   # arrow below a menu list
    570491293: (64, 32, (60, 120, 200)),  # intro picture, cut in 36 and 48 px frames
    570491292: (96, 48, (200, 200, 200)), # logo screen
    570556831: (240, 320, (40, 60, 120)), # title picture and menu background
    570687981: (8, 8, (200, 60, 60)),     # lock
    570687982: (8, 8, (60, 200, 60)),     # level completed
    570753523: (16, 16, (200, 60, 60)),   # locked world
}
WORLD_ICONS = [570753524, 570753525, 570753526, 570753527, 570753528]
WORLD_COLOURS = [(50, 90, 170), (40, 140, 70), (170, 120, 40), (130, 50, 150), (160, 40, 40)]

# An empty MIDI file: one track holding only its end.
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
SOUNDS = range(721814010, 721814018)

# The solid-colour tiles 1655..1707: colour, width, height.
TILES = [
    (0xE03030, 7, 3), (0xF08020, 7, 3), (0xE0E020, 7, 3), (0x30C030, 7, 3), (0x30C0E0, 7, 3), (0x4060F0, 7, 3),
    (0xA0A0A0, 7, 3),
    (0x801818, 7, 3), (0x804010, 7, 3), (0x808010, 7, 3), (0x186018, 7, 3), (0x186070, 7, 3), (0x203080, 7, 3),
    (0xFFFFFF, 7, 3), (0x606060, 7, 3), (0xB040E0, 7, 3), (0x902020, 7, 3), (0x5070A0, 7, 3), (0xF070B0, 7, 3),
    (0xE0C040, 7, 3), (0xE020E0, 7, 3), (0xFF6030, 7, 3), (0x304050, 7, 1), (0x303030, 7, 3),
    (0x000000, 1, 1),
    (0x80C0FF, 20, 4), (0x80C0FF, 24, 4), (0x80C0FF, 28, 4),
    (0xFFFFFF, 20, 4), (0xFFFFFF, 24, 4), (0xFFFFFF, 28, 4), (0x80C0FF, 8, 4),
    (0xFFFFFF, 4, 4), (0x909090, 4, 4), (0xFF4040, 4, 4),
    (0xE03030, 4, 4), (0xF08020, 4, 4), (0xE0E020, 4, 4), (0x30C030, 4, 4), (0x30C0E0, 4, 4), (0x4060F0, 4, 4),
    (0xFF8000, 4, 4), (0x804000, 4, 4), (0x40A0FF, 4, 4),
    (0xFFFF40, 1, 4),
    (0x40E040, 8, 4), (0xE04040, 8, 4), (0xE0E040, 8, 4),
    (0x80FFFF, 104, 1), (0xFFFFFF, 104, 2),
    (0xFF9020, 12, 8), (0x101830, 240, 320), (0xFFFFFF, 2, 2),
]
assert len(TILES) == 53
BRICK = {t: t for t in range(6)}
BRICK.update({6: 6, 7: 7, 8: 8, 9: 9, 10: 10, 11: 11, 12: 12, 13: 13, 14: 14, 15: 15, 16: 15, 17: 15, 18: 15,
              20: 16, 21: 17, 22: 18, 23: 19, 24: 20, 25: 21, 30: 22})
WHITE, HIDDEN, PADDLES, FLASHES, APPEAR = 13, 23, (25, 26, 27), (28, 29, 30), 31
BALLS = [32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43]
SHOT, GOOD, BAD, SPECIAL, BARRIER, SCANNER, BLAST, BACKGROUND, DOT = 44, 45, 46, 47, 48, 49, 50, 51, 52

anims = {}


def anim(anim_id, frames, duration):
    """frames: a list of frames, each a list of (tile, x, y)."""
    anims[anim_id] = (frames, duration)


def build_anims():
    anim(0, [[(BACKGROUND, 0, 0)]], 1000)
    for t, tile in BRICK.items():
        anim(136 + t, [[(tile, 0, 0)]], 1000)
        anim(3 + t * 2, [[(WHITE, 0, 0)]], 60)
    anim(121, [[(WHITE, 0, 0)]], 60)
    anim(306, [[(HIDDEN, 0, 0)]], 1000)
    anim(307, [[(BRICK[24], 0, 0)], [(WHITE, 0, 0)]], 150)
    anim(311, [[(SPECIAL, 0, 0)]], 300)
    for a in (302, 303, 304, 305):
        anim(a, [[(SPECIAL, 0, 0)]], 500)
    for base in (0, 14, 28):
        for i, w in enumerate((20, 24, 28)):
            anim(66 + base + i * 4, [[(PADDLES[i], -w // 2, 0)]], 1000)
            anim(68 + base + i * 4, [[(FLASHES[i], -w // 2, 0)]], 80)
        anim(78 + base, [[(FLASHES[1], -12, 0)], [(PADDLES[1], -12, 0)], [(FLASHES[1], -12, 0)]], 150)
    for a in (122, 124):
        anim(a, [[(APPEAR, -4, 0)], [(PADDLES[0], -10, 0)]], 100)
    for a in (128, 130, 313, 314):
        anim(a, [[(FLASHES[1], -12, 0)], [(APPEAR, -4, 0)]], 150)
    for t in range(12):
        ball = [[(BALLS[t], -2, -2)]]
        anim(179 + t * 6, ball, 1000)
        anim(181 + t * 6, ball, 1000)
        anim(183 + t * 6, ball, 60)
    for t in range(2):
        shot = [[(SHOT, 0, -2)]]
        anim(251 + t * 7, shot, 1000)
        anim(253 + t * 7, shot, 1000)
        anim(255 + t * 7, [[(DOT, -1, -1)]], 60)
    for t in range(16):
        kind = BAD if t in (1, 13) else SPECIAL if t in (11, 12, 15) else GOOD
        anim(271 + t, [[(kind, -4, -2)]], 1000)
        anim(315 + t * 2, [[(DOT, -1, -1)]], 100)
    for a in (287, 289, 291, 293, 295, 297):
        anim(a, [[(DOT, -1, -10)]], 100 if a in (289, 291, 295, 297) else 1000)
    anim(299, [[(BALLS[11], -2, -4)]], 1000)
    anim(300, [[(DOT, -1, -2)]], 1000)
    anim(310, [[(BALLS[11], -2, -4)], [(DOT, -1, -3)]], 200)
    anim(301, [[(DOT, -1, -1)]], 1000)
    anim(109, [[(BARRIER, 0, -3)]], 1000)
    anim(113, [[(SCANNER, 0, -3)]], 1000)
    anim(111, [[(SCANNER, 0, -3)]], 100)
    anim(115, [[(SCANNER, 0, -3)]], 100)
    for a in (117, 119):
        anim(a, [[(BLAST, -6, -4)], [(BLAST, -6, -4)]], 100)
    anim(347, [[(DOT, 3, 0)], [(DOT, 3, 1)]], 100)


def bank(anim_count, cells):
    """A bank in the format LevelLoader2.loadLevel reads."""
    out = bytearray(struct.pack(">h", len(TILES)))
    for tile in range(len(TILES)):
        out += struct.pack(">bhhh", 1, 1655 + tile, 0, 0)
    frames = []
    table = []
    for a in range(anim_count):
        indices = []
        frame_list, duration = anims.get(a, ([], 0))
        for frame in frame_list:
            if frame not in frames:
                frames.append(frame)
            indices.append(frames.index(frame))
        table.append((indices, duration))
    out += struct.pack(">h", len(frames))
    for frame in frames:
        out += struct.pack(">b", len(frame))
        for tile, x, y in frame:
            out += struct.pack(">hhh", tile, x, y)
    out += struct.pack(">h", len(table))
    for indices, duration in table:
        out += struct.pack(">b", len(indices))
        for index in indices:
            out += struct.pack(">hh", index, duration // 10)
    out += struct.pack(">b", cells)
    for _ in range(cells):
        out += b"\0" * 208 + struct.pack(">b", -1)
    return bytes(out)


def tile_bank():
    """The tile bank 50332163: no image tiles, then the solid-colour tiles."""
    out = bytearray(struct.pack(">h", 0) * 63)
    out += b"\0\0\xff\0\x10" * 1655
    for colour, width, height in TILES:
        out += struct.pack(">ihh", colour, width, height)
    out += struct.pack(">h", 0) * 42
    return bytes(out)


def board(rows, first_row):
    """rows: lists of 13 bricks, each None, a type, or (type, value)."""
    keys = bytearray([0, 0])
    cells = first_row * 26
    skip = first_row * 26
    for row in rows:
        for brick in row:
            if brick is None:
                skip += 2
                continue
            while skip > 0:
                step = min(skip, 26)
                keys.append(31 + step - 1)
                skip -= step
            kind, value = brick if isinstance(brick, tuple) else (brick, None)
            keys.append(kind)
            if kind in (13, 22):
                keys += struct.pack(">H", value)
            elif kind in (21, 24, 30):
                keys.append(value)
        cells += 26
    skip += 676 - cells
    while skip > 0:
        step = min(skip, 26)
        keys.append(31 + step - 1)
        skip -= step
    return bytes(keys)


STAR = 1 << 12
GOOD_DROPS = sum(1 << t for t in (0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15))


def campaign_board(level):
    rows = []
    for r in range(4 + level % 4):
        colour = (r + level) % 6
        row = [6 if level % 3 == 2 and r == 0 else colour] * 13
        if r == 1:
            row[(level * 3) % 13] = (13, STAR)
        if r == 2:
            row[(level * 5 + 4) % 13] = (13, GOOD_DROPS)
            row[(level * 7 + 9) % 13] = (13, GOOD_DROPS | 1 << 1 | 1 << 13)
        rows.append(row)
    return board(rows, 3)


def main():
    os.makedirs(OUT, exist_ok=True)
    for res_id, (width, height, rgb) in IMAGES.items():
        put(res_id, png(width, height, rgb))
    for res_id, rgb in zip(WORLD_ICONS, WORLD_COLOURS):
        put(res_id, png(96, 24, rgb))
    put(604111264, b"")
    for res_id in SOUNDS:
        put(res_id, MIDI)
    build_anims()
    put(50332163, tile_bank())
    for level in range(5):
        put(50332164 + level, bank(0, 5))
    put(50332164 + 5, bank(348, 25))
    for chunk in range(6):
        put(622003085 + chunk, struct.pack(">i", 0))
    for level in range(71):
        put(1661141413 + level, campaign_board(level))
    # The classic modes launch the ball from under the lowest row towards the paddle; rows down
    # to 17 keep that launch inside the field of a 220 px high screen.
    classic = [[t] * 13 for t in range(6)]
    put(1661141410, board(classic, 12))
    put(1661141411, board(classic, 12))
    put(1661141412, board(classic[:4], 14))


if __name__ == "__main__":
    main()
