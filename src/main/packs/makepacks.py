#!/usr/bin/env python3
# Writes the resource packs that GameCanvas.loadPack opens: pack i is the file chr(97+i), "a" to "w",
# in src/main/resources, built from the tables in this script. Run from the project root:
#     python3 src/main/packs/makepacks.py
# Stdlib only; it rewrites all 23 files each run. Pack: u16 LE offset count, u32 LE offsets, entries.
# Art is blank: every sprite sheet is one transparent 1x1 frame in the LZMA "alone" container that
# SpriteSheet.decompress reads (exact size patched in); font glyphs are one visible 5x7 block.
# Texts are placeholders "t<table>.<index>" plus the story tags below; sounds are silent WAVs.
# Pack 22 (w) is the game data, big-endian; its page 2 is the appointment table (TASKS below).
import lzma
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def u8(*v):
    return bytes(x & 255 for x in v)


def u16(*v):
    return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)


def i32(*v):
    return b''.join(struct.pack('>i', x) for x in v)


def blist(v):  # readBytes: u8 count, then the bytes
    return u8(len(v), *v)


def le(fmt, *v):
    return struct.pack('<' + fmt, *v)


def pack(entries):  # None = empty entry, which getEntry returns as null
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e or b''))
    return le('H', len(offs)) + le('%dI' % len(offs), *offs) + b''.join(e or b'' for e in entries)


def sheet(w, h, argb, npal, cells=128):
    # 1 frame w x h; 1 placement (frame 0 at 0,0); 1 sequence of it; 1 cell entry (sequence 0,
    # no delay); `cells` cells of 1 kind each; npal palettes of 1 ARGB4444 colour; 8-bit pixels.
    raw = bytes(6) + le('H', 1) + u8(w, h) + le('H', 1) + bytes(4)
    raw += le('HBBH', 1, 1, 0, 0) + bytes(4) + le('H', 1) + bytes(5)
    raw += le('H', cells) + le('bBH', 1, 0, 0) * cells + bytes(2)
    raw += u8(npal, 1) + le('H', argb) * npal + le('H', 22018) + le('H', w * h) + bytes(w * h)
    c = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
    c[5:13] = le('Q', len(raw))
    return bytes(c)


U = sheet(1, 1, 0x0000, 8)        # transparent, 8 palettes, 128 cells: fits every sprite use
FONT = sheet(5, 7, 0xF0A0, 3)     # one opaque green glyph; palettes 0-2 (small, normal, bold)


def wav(n=8):  # 8-bit mono 8 kHz PCM, n silent samples
    return (b'RIFF' + le('I', 36 + n) + b'WAVEfmt ' + le('IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + le('I', n) + b'\x80' * n)


# ---- text tables: strings the code reads per table; table 7 holds the story lines ----
COUNTS = {0: 119, 1: 9, 2: 7, 3: 13, 4: 4, 5: 121, 6: 67, 7: 212}
STORY = {
    0: 't7.0',                          # goal of section 1 (do action kind 1)
    1: 't7.1',                          # intro, section 0, shown at once
    2: 't7.2[z6t7.2z]_[G0x003003]',     # after the goal: letter from unit 6, then racing (19)
    3: 't7.3_[G1x004004]',              # follow-up (win or lose) -> lane game (20)
    4: 't7.4_[G2x005005]',              # -> catch game (21)
    5: 't7.5_[G3x006006]',              # -> game 23
    6: 't7.6_[G4x007007]',              # -> game 22
    7: 't7.7_[G5x008008]',              # -> game 24
    8: 't7.8_[m2]',                     # -> ending, credits (71)
    11: 't7.11[m1]',                    # task 0 step 1 (then the appointment screen 31)
    12: '[Qt7.12:t7.12y:t7.12n]',       # task 0 accepted
    15: 't7.15[m1]',
    16: '[Qt7.16:t7.16y:t7.16n]',
}


def table(t):
    blob, ends = b'', []
    for i in range(COUNTS[t]):
        # 0/114-117 name the MIDlet properties of the "more games" links, which allow no dot
        name = 't0-%d' % i if t == 0 and 114 <= i <= 117 else 't%d.%d' % (t, i)
        # '%' takes an argument: the version on about page 3/0, on/off (0/77, 0/78) in the sound
        # entries of the main menu (5/39) and the pause menu (5/50)
        name += ' %' if (t, i) in ((3, 0), (5, 39), (5, 50)) else ''
        blob += (STORY.get(i, 't7.%d' % i) if t == 7 else name).encode('ascii') + b'\0'
        ends.append(len(blob))
    return blob, le('H', len(ends)) + le('%dH' % len(ends), *ends)


T = {t: table(t) for t in COUNTS}

# ---- pack 22 (w): game data, all big-endian ----
# page 0: skipped byte, then per action kind 0..22: minutes, money gained, 4 stat gains, x, y (0,0 stay)
KINDS = {0: (10, 0, 0, 0, 0, 0),      # talk
         1: (30, 5, 2, 0, 0, 0),      # object at home (location 0)
         2: (20, 5, 0, 2, 0, 0)}      # object at location 1
STATS = u8(0) + b''.join(u16(*KINDS.get(k, (0,) * 6)[:2]) + u8(*KINDS.get(k, (0,) * 6)[2:]) + u16(0, 0)
                         for k in range(23))

# page 1: per unit 0..8: flag (non-zero: parts 0-12), location per 6-hour slot (-1 none)
NONE = (1, -1, -1, -1, -1)
UNITS = u8(*NONE * 5, 1, -1, 1, 1, -1,   # unit 5: location 1, 06:00-18:00
           1, -1, 0, 0, -1,              # unit 6: location 0, 06:00-18:00
           1, -1, 1, 1, 1,               # unit 7 (item shop): location 1, 06:00-24:00
           *NONE)

# page 2: appointment tasks (read by the schedule loader, issue 5): u8 count, then per task
# u16 description (t7), u16 dialogue step 1, u16 dialogue accepted, u16 dialogue step 5,
# u16 minutes added, u8 unit, u8 location, u16 start minute of day, u8 day (1 = first), u16 deadline
def task(desc, d1, dacc, d5, mins, unit, loc, start, day, due):
    return u16(desc, d1, dacc, d5, mins) + u8(unit, loc) + u16(start) + u8(day) + u16(due)


TASKS = u8(2) + task(10, 11, 12, 13, 60, 5, 1, 500, 1, 540) + task(14, 15, 16, 17, 30, 6, 0, 720, 2, 840)

# page 3: racing rows: u8 rows for difficulty 0 and 1, then 12-byte rows (6 obstacle types, 6 deltas)
LANE = u8(2, 2) + b''.join(u8(*r, *[0] * 6) for r in
                           ([0, -1, -1, -1, -1, -1], [-1, -1, 1, -1, -1, -1],
                            [2, -1, -1, -1, -1, -1], [-1, 3, -1, -1, -1, -1]))

# page 4: main table, in loadGameData's read order. One value per part 0..31 serves as its pack,
# slot and palette alike: 0 body, 1 and 2 worn in slots 1 and 2, 3 and 4 sold in the clothes shop.
PART = [0, 1, 2, 1, 2] + [0] * 27
MAIN = (blist([0] * 23)                     # extra glyph bytes per object kind
        + u8(0, 0, 0)                       # three skipped int arrays
        + blist([0] * 32)                   # talk item prices
        + blist([2] * 32)                   # talk gains / stat pairs
        + blist([0, 1] * 16)                # two favourite stats per hero
        + blist([1] * 32)                   # player cell during an action, per kind
        + blist([-1] * 32) * 2              # object cell at start / end of an action: none
        + u8(*[20] * 16)                    # starting stat values, 4 per hero
        + u8(*[1] * 8, 0, 1, 2, 3)          # per hero: unit 1, unit 1; stat of item shop item 0..3
        + u16(5, 10, 20, 30)                # item shop prices
        + bytes(12)                         # partner / player cells per talk item
        + i32(*[0] * 9) + bytes(9)          # actor sheet id and pack per unit
        + bytes(7)                          # object pack per location
        + i32(*[0] * 32) + u8(*PART) + u16(*[0] * 32) + u8(*PART)  # part sheet, pack, icon frame, slot
        + bytes(24 + 8)                     # part frame ranges [2][3][2], base ranges [2][2]
        + u8(*PART)                         # part palette
        + u8(0, 1, 2) * 4                   # parts worn per hero
        + u16(0, 0, 0, 5, 20, *[0] * 27)    # clothes shop prices; part 4 above the $15 start
        + blist([])                         # cells not released
        + u8(3, 4, 5, 6, 7, 8, 3)           # music per location
        + bytes(4)                          # home location per hero
        + i32(1, 1, 1, 1, 2, 2, 2, 2)       # bed and wardrobe object sheet per hero
        + i32(*[34] * 6)                    # table-0 letters queued per unit 1..6
        + bytes(32)                         # starting levels of units 1-8 per hero
        + u8(1, 2, 3, 4, 5, 6, 7, 8))       # portrait sheet (pack 8) of units 1-8


# pages 6-12: location maps, 16x16 cells from (88,40); cell (r,c) centre (88+8(c-r), 44+4(c+r))
def level(objs):
    d = u8(16, 16, 88, 40, 120, 130, 88, 120, 24)   # size, origin, NPC home, player start, walls
    d += u8(0) + i32(0xA0A0A0) + u8(0) + i32(0x707070) + u8(0) + i32(0x505050)
    d += u8(len(objs))
    for sheet_id, kind, r, c in objs:   # blocking 1x1 object with an action of that kind
        d += u8(0) + i32(sheet_id) + u8(88 + 8 * (c - r), 44 + 4 * (c + r), 0, 0, 0, 0, 0, 0, 0)
        d += u8(1, kind, 1, c, r, 1, 1, 0, 0, 0)
    return d + u8(3, 1, 0, 88, 100, 0, 1, 0, 60, 112, 0, 1, 0, 116, 112, 0)  # 3 one-point NPC paths


DOOR = (4, 3, 14, 14)                                              # kind 3: leave to the map
HOME = level([(1, 14, 2, 2), (2, 22, 3, 11), (3, 1, 11, 3), DOOR])  # bed, wardrobe, object
LOC1 = level([(3, 2, 3, 11), DOOR])
PLAIN = level([DOOR])

# pages 13-16: story of heroes 2, 1, 4, 3 (the same): u8 sections, u8 first location; per section:
# goals {i32 t7 text, u8 type, args}, u8 pairs, i32 t7 dialogue, u8 type, u8 minutes, locations opened
STAGE = (u8(2, 0)
         + u8(0, 0) + i32(1) + u8(0, 0) + blist([1, 5, 6])
         + u8(1) + i32(0) + u8(1, 1) + u8(0) + i32(2) + u8(0, 0) + blist([]))

DATA = [STATS, UNITS, TASKS, LANE, MAIN, None, PLAIN, PLAIN, LOC1, PLAIN, HOME, PLAIN, LOC1] + [STAGE] * 4

# ---- all packs, index = file chr(97 + index) ----
PACKS = {0: [U] * 16,
         1: [U, bytes(256), FONT, FONT, FONT] + list(T[0]),        # charTable: every char -> glyph 0
         2: [U] * 16, 8: [U] * 16, 9: [U] * 21, 10: [U] * 16,
         11: [U, U, u8(0, 0, 8, 0, 0, 0, 0, 0, 0)],                # 1x1 indexed map background
         19: [wav()] * 20, 20: [U] * 3,
         21: [T[t][0] for t in (1, 3, 4, 6, 2, 5, 7)] + [T[t][1] for t in (1, 3, 4, 6, 2, 5, 7)] + [U] * 3,
         22: DATA}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for i in range(23):
        with open(os.path.join(OUT, chr(97 + i)), 'wb') as f:
            f.write(pack(PACKS.get(i, [])))
