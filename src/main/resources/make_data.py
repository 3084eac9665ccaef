#!/usr/bin/env python3
"""Builds the game's data files from the text sources beside this script.

    l0.txt -> l0         texts (readUTF header, footer, nine string arrays)
    i.txt  -> i          image records (flat placeholder PNGs)
    sd.txt -> sd, si     animation pages and their images
    s.txt  -> s, g       MIDI sounds and the intro jingle
    levels.txt -> lv     battle levels (maps, units, AI scripts)

Run from anywhere: python3 src/main/resources/make_data.py
The output is deterministic (byte-identical on every run). Stdlib only.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def source_lines(name):
    """Lines of a text source, without comments, blank lines and trailing space."""
    with open(os.path.join(HERE, name), encoding='ascii') as f:
        for line in f:
            line = line.rstrip()
            if line and not line.startswith('#'):
                yield line


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)
    print('%-3s %6d bytes' % (name, len(data)))


# ---------------------------------------------------------------- /l0

def utf(s):
    """DataOutput.writeUTF for ASCII text."""
    b = s.encode('ascii')
    if b'\0' in b or len(b) > 65535:
        raise ValueError('bad text: %r' % s[:40])
    return struct.pack('>H', len(b)) + b


def make_l0():
    sections = []          # (name, count or None, {index: text})
    cur = last = None
    for line in source_lines('l0.txt'):
        if line.startswith('@'):
            parts = line[1:].split()
            cur = (parts[0], int(parts[1]) if len(parts) > 1 else None, {})
            sections.append(cur)
            last = None
        elif line.startswith('+'):
            cur[2][last] += line[1:]
        elif cur[1] is None:           # header / footer: lines joined
            last = 0
            cur[2][0] = cur[2].get(0, '') + line
        else:
            k, _, text = line.partition(' ')
            last = int(k)
            if last >= cur[1] or last in cur[2]:
                raise ValueError('%s: bad index %d' % (cur[0], last))
            cur[2][last] = text
    order = ['header', 'footer', 'strings', 'heroNames', 'itemNames',
             'stageTexts', 'dialogueTexts', 'helpTexts', 'summaryTexts',
             'extraTexts', 'choiceTexts']
    if [s[0] for s in sections] != order:
        raise ValueError('l0.txt sections must be, in order: %s' % order)
    out = b''
    for name, count, entries in sections:
        if count is None:
            out += utf(entries[0])
            continue
        texts = [entries.get(i, '-') for i in range(count)]
        out += struct.pack('>h', count)
        total = 0
        for t in texts:
            out += utf(t)
            if t:
                total += ord(t[0])
        out += struct.pack('>H', total & 0xFFFF)
    write('l0', out)


# ---------------------------------------------------------------- PNG

def chunk(kind, data):
    return (struct.pack('>I', len(data)) + kind + data +
            struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(w, h, colour):
    """Flat w x h PNG: colour (r,g,b) -> RGB, None -> transparent RGBA."""
    if colour is None:
        ctype, pixel = 6, b'\0\0\0\0'
    else:
        ctype, pixel = 2, bytes(colour)
    raw = (b'\0' + pixel * w) * h
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def png_indexed(w, h, colour):
    """Flat indexed PNG with a one-entry PLTE right after IHDR, so its
    palette data starts at byte 41 (8 signature + 25 IHDR + 8)."""
    raw = (b'\0' + b'\0' * w) * h
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) +
            chunk(b'PLTE', bytes(colour)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def palette_patch(colour):
    """Bytes written from offset 41: the new PLTE data and its CRC."""
    return chunk(b'PLTE', bytes(colour))[8:]


def rgb(text):
    return (int(text[0:2], 16), int(text[2:4], 16), int(text[4:6], 16))


def spread_colour(k):
    """A distinct colour for record k (hue steps of about 137 degrees)."""
    hue = (k * 137) % 360
    sector, frac = divmod(hue, 60)
    lo, hi = 48, 208
    mid = lo + (hi - lo) * frac // 60
    mid_down = hi - (hi - lo) * frac // 60
    return [(hi, mid, lo), (mid_down, hi, lo), (lo, hi, mid),
            (lo, mid_down, hi), (mid, lo, hi), (hi, lo, mid_down)][sector]


def u16(data):
    if len(data) > 65535:
        raise ValueError('entry too long')
    return struct.pack('>H', len(data)) + data


# ---------------------------------------------------------------- /i

def make_i():
    count, records = 0, {}
    for line in source_lines('i.txt'):
        f = line.split()
        if f[0] == 'count':
            count = int(f[1])
            continue
        a, _, b = f[0].partition('-')
        first, last = int(a), int(b or a)
        w, h, col = int(f[1]), int(f[2]), f[3]
        lazy = len(f) > 4 and f[4] == 'L'
        variants = [rgb(v) for v in f[5 if lazy else 4:]]
        for k in range(first, last + 1):
            if k in records:
                raise ValueError('record %d listed twice' % k)
            records[k] = (w, h, col, lazy, variants)
    out = b''
    for k in range(count):
        if k not in records:
            out += b'\x80'
            continue
        w, h, col, lazy, variants = records[k]
        flags = 0x1 if lazy else 0
        if variants:
            body = u16(png_indexed(w, h, rgb(col)))
            body += b''.join(u16(palette_patch(v)) for v in variants)
            out += bytes([flags | 0x2, len(variants)]) + body
            continue
        colour = None if col == 't' else (
            spread_colour(k) if col == '~' else rgb(col))
        out += bytes([flags]) + u16(png(w, h, colour))
    write('i', out)


# ---------------------------------------------------------------- /sd /si

ANIMS, ENTRIES = 40, 4


def page_block(key, region, dx, dy, opts):
    head = struct.pack('>bBB', 0, 1, key)               # flags 0, one key
    blink = 'blink' in opts
    frames = struct.pack('>BBhbbib', 2 if blink else 1, 1, region, dx, dy, 0, 0)
    if blink:
        frames += struct.pack('>Bib', 0, 0, 0)          # frame 1 draws nothing
    anims = bytes([ANIMS])
    for a in range(ANIMS):
        loop, ticks = 0, 1
        if 'banner' in opts and a == 0:
            loop, ticks = 1, 5
        if 'hit' in opts and 34 <= a <= 39:
            loop = 1
        anims += struct.pack('>Bbb', ENTRIES, loop, 0)
        if blink and a == 0:
            anims += struct.pack('>bbbb', 0, 3, 1, 3) * (ENTRIES // 2)
        else:
            anims += struct.pack('>bb', 0, ticks - 1) * ENTRIES
    block = head + frames + anims
    return struct.pack('>H', len(block)) + block


def make_sd():
    groups, names, pages, npages = [], {}, {}, 0
    for line in source_lines('sd.txt'):
        f = line.split()
        if f[0] == 'pages':
            npages = int(f[1])
        elif f[0] == 'G':
            regions = [tuple(int(v) for v in r.split(',')) for r in f[5:]]
            w, h = int(f[2]), int(f[3])
            for x, y, rw, rh in regions:
                if x + rw > w or y + rh > h or max(x, y, rw, rh) > 255:
                    raise ValueError('region outside image: ' + line)
            names[f[1]] = len(groups)
            groups.append((w, h, rgb(f[4]), regions))
        elif f[0] == 'P':
            a, _, b = f[1].partition('-')
            for p in range(int(a), int(b or a) + 1):
                if p in pages:
                    raise ValueError('page %d listed twice' % p)
                pages[p] = (names[f[2]], int(f[3]), int(f[4]), int(f[5]),
                            set(f[6:]))
    if sorted(pages) != list(range(npages)):
        raise ValueError('pages must be 0..%d' % (npages - 1))
    # Every group holds one image, so image index = group index, and the
    # first region of group g is the sum of the region counts before it.
    first_region, n = [], 0
    for g in groups:
        first_region.append(n)
        n += len(g[3])
    header = bytes([npages]) + b'\x01' * npages           # 1 slot per page
    header += bytes([len(groups)]) + b'\x01' * len(groups)  # 1 image each
    header += struct.pack('>H', n)
    for w, h, c, regions in groups:
        header += bytes([len(regions)])
        for x, y, rw, rh in regions:
            header += struct.pack('>BBBB', x, y, rw, rh)
    sd = struct.pack('>H', len(header)) + header
    for p in range(npages):
        g, r, dx, dy, opts = pages[p]
        sd += page_block(g, first_region[g] + r, dx, dy, opts)
    write('sd', sd)
    write('si', b''.join(b'\0' + u16(png(w, h, c)) for w, h, c, _ in groups))


# ---------------------------------------------------------------- /s /g

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi(program, notes):
    """Type 0 MIDI, 96 ticks a beat, 120 bpm, one channel."""
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0' + bytes([program])
    wait = 0
    for key, ticks in notes:
        if key == 0:
            wait += ticks
            continue
        trk += vlq(wait) + bytes([0x90, key, 100])
        trk += vlq(ticks) + bytes([0x80, key, 64])
        wait = 0
    trk += vlq(wait) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(trk)) + trk)


def make_s():
    singles, groups, jingle = [], [], None
    for line in source_lines('s.txt'):
        f = line.split()
        notes = [tuple(int(v) for v in n.split('/')) for n in f[2:]]
        data = midi(int(f[1]), notes)
        if f[0] == 'M':
            singles.append(data)
        elif f[0] == 'E':
            groups.append(data)
        elif f[0] == 'J':
            jingle = data
    out = bytes([len(singles)]) + b''.join(b'\0' + u16(d) for d in singles)
    out += bytes([len(groups)]) + b''.join(b'\0' + u16(d) + b'\x01'
                                           for d in groups)
    write('s', out)
    write('g', jingle)


# ---------------------------------------------------------------- /lv

LV_GROUND = {'X': 1, ',': 2, '~': 3}
LV_OBJECTS = {'o': 61, 'O': 70, '=': 10}


def make_lv():
    """One record per level id 0..22: u16 length, then w h terrain, the
    ground per cell, the objects (x y columnType), the party's 4 start cells,
    the computer's units (11 bytes each), the UnitAi scripts as
    UnitAi.loadScripts reads them and the script order (u8 count, s16 ids)."""
    maps, levels, cur = {}, {}, None
    for line in source_lines('levels.txt'):
        f = line.split()
        if f[0] == 'M':
            cur = maps[f[1]] = []
        elif f[0] == 'L':
            cur = {'map': f[2], 'terrain': int(f[3]), 'u': [], 's': [],
                   'o': None}
            for i in f[1].split(','):
                if int(i) in levels:
                    raise ValueError('level %s listed twice' % i)
                levels[int(i)] = cur
        elif f[0] in ('u', 's', 'o'):
            cur[f[0]].append([int(v) for v in f[1:]])
        else:
            cur.append(line)
    out = b''
    for lid in range(23):
        lv = levels[lid]
        rows = maps[lv['map']]
        w, h = len(rows[0]), len(rows)
        if w * 22 > 320 or h * 22 > 220:
            raise ValueError('map %s too big' % lv['map'])
        ground, objects, starts = [], [], [0] * 8
        for y, row in enumerate(rows):
            for x, ch in enumerate(row):
                edge = x in (0, w - 1) or y in (0, h - 1)
                if len(row) != w or edge and ch != 'X':
                    raise ValueError('map %s: bad row %d' % (lv['map'], y))
                ground.append(LV_GROUND.get(ch, 0))
                if ch in LV_OBJECTS:
                    objects.append((x, y, LV_OBJECTS[ch]))
                if ch in 'abcd':
                    starts[2 * 'abcd'.index(ch)] = x
                    starts[2 * 'abcd'.index(ch) + 1] = y
        rec = bytes([w, h, lv['terrain']]) + bytes(ground)
        rec += bytes([len(objects)]) + b''.join(bytes(o) for o in objects)
        rec += bytes(starts) + bytes([len(lv['u'])])
        for u in lv['u']:
            if len(u) != 10 or u[1] and (ground[u[2] * w + u[1]] & 1 or
                                         rows[u[2]][u[1]] in LV_OBJECTS):
                raise ValueError('level %d: bad unit %s' % (lid, u))
            rec += struct.pack('>BBBbbbbbbb', *u)
        rec += struct.pack('>h', len(lv['s']))
        rec += b''.join(b'\0' + u16(bytes(b & 255 for b in s))
                        for s in lv['s'])
        order = lv['o'][0] if lv['o'] else range(len(lv['s']))
        rec += bytes([len(order)]) + b''.join(struct.pack('>h', i)
                                              for i in order)
        out += u16(rec)
    write('lv', out)


if __name__ == '__main__':
    make_l0()
    make_i()
    make_sd()
    make_s()
    make_lv()
