#!/usr/bin/env python3
"""Generates the plainest working map/story data into src/main/resources:
/1.bin (100 blank tile sheets), map0.bin..map24.bin, /dialog.bin and the one dialog portrait /00.png.
Tables (frameTable, scripts, chapterLengths, chapterOffsets, stageStarts) are parsed from the Java
sources, so the output follows them. Standard library only. Run from anywhere: python3 tools/gen_maps.py
"""
import os, re, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
JAVA = os.path.join(ROOT, 'src', 'main', 'java')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
PORTRAIT, PORTRAIT_SIZE = '00', (56, 56)
TILE = 1                      # layer-0 tile id used everywhere -> tileFrameIndex[0] = frameTable row 0


def block(src, marker):
    """Text between the outer braces of the array initializer that follows marker."""
    i = src.index('{', src.index(marker))
    depth = 0
    for k in range(i, len(src)):
        depth += {'{': 1, '}': -1}.get(src[k], 0)
        if depth == 0:
            return src[i + 1:k]


def ints(text):
    return [int(v) for v in re.findall(r'-?\d+', text)]


tile_src = open(os.path.join(JAVA, 'TileMap.java'), encoding='utf-8').read()
main_src = open(os.path.join(JAVA, 'MainCanvas.java'), encoding='utf-8').read()
frame_table = [ints(r) for r in re.findall(r'\{([-\d,\s]+)\}', block(tile_src, 'short[][] frameTable'))]
scripts = [re.findall(r'"([^"]*)"', s) for s in re.findall(r'\{([^{}]*)\}', block(main_src, 'String[][] scripts'))]
chapter_len = ints(block(main_src, 'this.chapterLengths = new int[]'))
n_sheets = len(ints(block(main_src, 'this.chapterOffsets = new int[]')))
stage_starts = ints(block(main_src, 'byte[] stageStarts'))
N = len(scripts)
assert N == len(chapter_len) == len(stage_starts) == 25 and n_sheets == 100

# ---- script tokenizer: token lengths exactly as MainCanvas.checkScriptLine / executeCommand consume
COND = {'|': 1, '&': 1, 'S': 2, 'V': 1, 'T': 3, 'E': 4, 'K': 3, 'C': 9, 'U': 11, 'N': 3, 'X': 3, 'H': 5}
CMD = {'A': 9, 'B': 5, 'C': 5, 'D': 4, 'E': 3, 'F': 3, 'G': 7, 'I': 5, 'J': 3, 'K': 3, 'L': 3, 'M': 8,
       'O': 4, 'P': 3, 'Q': 3, 'R': 7, 'S': 3, 'T': 2, 'V': 5, '&': 1}


def tokens(s, table):
    out, p = [], 0
    while p < len(s) and s[p] != '#':
        n = table[s[p]]           # KeyError = a letter the Java loop would spin on forever
        out.append(s[p:p + n])
        p += n
    return out


def h(s):
    return int(s, 16)


# Per map: named points, actor ids referenced, spawn extras (id = idBase + extra), D uses, hero walks.
maps = [dict(pts=[], refs=set(), extras=set(), dlg={}, moves={}, carry=set(), walks=[], groups=set(),
             anims=set()) for _ in range(N)]
for stage, lines in enumerate(scripts):
    for line in lines:
        cond, cmd = line.split('@', 1)
        for t in tokens(cond, COND):
            if t[0] == 'C':
                maps[stage]['pts'] += [(h(t[1:3]), h(t[3:5])), (h(t[5:7]), h(t[7:9]))]
            elif t[0] == 'U':
                maps[stage]['refs'].add(h(t[1:3]))
                maps[stage]['pts'] += [(h(t[3:5]), h(t[5:7])), (h(t[7:9]), h(t[9:11]))]
            elif t[0] in 'NX':
                maps[stage]['refs'].add(h(t[1:3]))
        cur, toks = stage, tokens(cmd, CMD)   # commands after R run on the new stage's map
        for i, t in enumerate(toks):
            m, c = maps[cur], t[0]
            if c == 'A':
                slot, x, y, face = h(t[2:4]), h(t[4:6]), h(t[6:8]), h(t[8])
                m['pts'].append((x, y))
                if slot > 2:
                    m['extras'].add(h(t[1]))
                    m['groups'].add(slot - 5)
                    m['anims'].add(face)
            elif c == 'V':
                m['extras'].add(h(t[3:5]))
                m['groups'].add(h(t[1:3]) - 5)
            elif c == 'M':
                who, x, y, face = h(t[1:3]), h(t[3:5]), h(t[5:7]), h(t[7])
                if 255 not in (x, y):                # 255 = the hero's coordinate
                    m['pts'].append((x, y))
                if face != 15:
                    m['anims'].add(face)
                if who == 255:
                    m['walks'].append((x, y))
                else:
                    m['refs'].add(who)
                    m['moves'][who] = (x, y, face)
            elif c in 'BI' and h(t[1:3]) != 255:
                m['pts'].append((h(t[1:3]), h(t[3:5])))
            elif c == 'C' and h(t[1]) <= 1 and h(t[2:4]) != 255:
                m['refs'].add(h(t[2:4]))
                if h(t[4]) != 15:
                    m['anims'].add(h(t[4]))
            elif c in 'FL' and h(t[1:3]) not in (238, 255):
                m['refs'].add(h(t[1:3]))
            elif c == 'D':
                m['dlg'].setdefault(h(t[2:4]), set()).add(h(t[1]))
            elif c == 'R':
                cur = h(t[1:3])
                maps[cur]['pts'].append((h(t[3:5]), h(t[5:7])))
                if not any(u[0] == 'A' and h(u[2:4]) == 0 for u in toks[i + 1:]):
                    maps[cur]['carry'].add(stage)   # hero keeps his old-map position

# ---- markers: smallest idBase m so every referenced id is a marker (< m) or a spawn (m + extra)
for s, m in enumerate(maps):
    k = 0
    while not all(r < k or r - k in m['extras'] for r in m['refs']):
        k += 1
    m['count'] = k
    fillers = [i for i in range(k) if i not in m['refs']]
    slots = stage_starts[s] - stage_starts[s - 1] if s else 0
    chest = s != 0 and len(fillers) <= slots        # unreferenced ids below idBase = chests
    m['marker_group'] = {i: (0 if chest and i in fillers else 1) for i in range(k)}
    m['groups'] |= set(m['marker_group'].values())

# ---- sizes: every named point inside, 2 cells of margin right/bottom (a scripted walk to column c
# needs cols >= c + 2, Hero.moveRight clamps at cols*16-16), markers on their own strip further down.
for m in maps:
    mx = max(x for x, y in m['pts'])
    my = max(y for x, y in m['pts'])
    m['box'] = (mx, my)
    m['cols'] = max(15, mx + 3)
    m['strip'] = my + 3
    m['rows'] = max(20, my + 3, m['strip'] + 3 if m['count'] else 0)
changed = True
while changed:                                   # R without a hero 'A': target map >= source map
    changed = False
    for m in maps:
        for s in m['carry']:
            for key in ('rows', 'cols'):
                if maps[s][key] > m[key]:
                    m[key], changed = maps[s][key], True

STEP = {1: (0, 1), 3: (0, -1), 5: (-1, 0), 7: (1, 0)}   # Actor.update move animations
for s, m in enumerate(maps):
    pos, col = {}, {}
    for i in range(m['count']):                  # moved markers start 3 cells before their target
        mv = m['moves'].get(i)
        if mv and mv[2] in STEP:
            pos[i] = (mv[0] - 3 * STEP[mv[2]][0], mv[1] - 3 * STEP[mv[2]][1])
    for i in range(m['count']):                  # the rest: left of a later moved one, else the strip
        if i not in pos:
            row = min([pos[j][1] for j in pos if j > i] or [m['strip']])
            pos[i] = (col.get(row, 2), row)
            col[row] = col.get(row, 2) + 2
        assert 0 <= pos[i][0] < m['cols'] and 0 <= pos[i][1] < m['rows'], (s, i, pos[i])
    m['pos'] = pos
    for px, py in pos.values():                  # inside the scripted area: keep off hero walk lines
        assert px > m['box'][0] or py > m['box'][1] or all(px != x and py != y for x, y in m['walks'])

# ---- binary writers
def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


os.makedirs(OUT, exist_ok=True)
sizes = [[1, 1] for _ in range(n_sheets)]
for r in frame_table:
    sizes[r[0]][0] = max(sizes[r[0]][0], r[1] + r[3])
    sizes[r[0]][1] = max(sizes[r[0]][1], r[2] + r[4])
with open(os.path.join(OUT, '1.bin'), 'wb') as f:
    for i, (w, hh) in enumerate(sizes):
        data = png(w, hh, ((i * 53) % 160 + 48, (i * 97) % 160 + 48, (i * 151) % 160 + 48))
        f.write(struct.pack('>i', len(data)) + data)
with open(os.path.join(OUT, PORTRAIT + '.png'), 'wb') as f:
    f.write(png(PORTRAIT_SIZE[0], PORTRAIT_SIZE[1], (200, 180, 140)))


def part_row(avoid):
    """First plain (5-entry, so no loadFlips needed) 16x16 frameTable row on a sheet not in avoid."""
    return next(i for i, r in enumerate(frame_table)
                if len(r) == 5 and r[3:5] == [16, 16] and r[0] not in avoid)


floor_sheet = frame_table[0][0]
chest_row = part_row({floor_sheet, 3})          # sheet 3 is drawn from the hero image by Actor
npc_row = part_row({floor_sheet, 3, frame_table[chest_row][0]})
n_groups = max(8, max(g for m in maps for g in m['groups']) + 1)
n_anims = max(8, max(a for m in maps for a in m['anims']) + 1)
for s, m in enumerate(maps):
    b = struct.pack('>hhh', 2, 0, 0)                 # tileFrameIndex {0, 0}: tile 1 = frameTable row 0
    b += struct.pack('>hhh', 0, 0, 0)                # unused, no animated decorations, unused
    b += struct.pack('>h', n_groups)
    for g in range(n_groups):                        # each anim: 1 frame of 1 part {row, 0, 0}
        b += struct.pack('>h', n_anims) + struct.pack('>hhhhh', 1, 3, chest_row if g == 0 else npc_row, 0, 0) * n_anims
    rows, cols = m['rows'], m['cols']
    layer1 = [[0] * cols for _ in range(rows)]
    for i, (x, y) in m['pos'].items():
        layer1[y][x] = -(m['marker_group'][i] + 5)
    ids = sorted(m['pos'], key=lambda i: (m['pos'][i][1], m['pos'][i][0]))
    assert ids == list(range(m['count'])), (s, ids)  # loadMap numbers markers in row-major order
    b += struct.pack('>hh', rows, cols) + struct.pack('>h', TILE) * (rows * cols)
    b += b''.join(struct.pack('>%dh' % cols, *r) for r in layer1)
    b += struct.pack('>bi', 0, 0)                    # no levelIds, no flipIds
    with open(os.path.join(OUT, 'map%d.bin' % s), 'wb') as f:
        f.write(b)

# ---- dialog.bin: block c = int N, writeUTF("*e0*e1..."), zero padding to chapterLengths[c]
out = b''
for c, m in enumerate(maps):
    count = max(m['dlg']) + 1 if m['dlg'] else 0
    assert count == 0 or chapter_len[c] > 0, c      # length 0: loadScript keeps the old chapter
    for long in (True, False):                   # D0: two words, the first two pages long, where it fits
        entries = []
        for i in range(count):
            kinds, text = set(m['dlg'].get(i, {0})), 'Text %d-%d' % (c, i)
            assert len(kinds) == 1, (c, i, kinds)
            d0 = ('0%s%s, word 1 of 2, long enough for two pages&1%s%s, word 2 of 2&' % (PORTRAIT, text, PORTRAIT, text)
                  if long else '0%s%s&' % (PORTRAIT, text))
            entries.append({0: d0, 2: text + '&Yes&No&'}.get(kinds.pop(), text))
        utf = ''.join('*' + e for e in entries).encode('utf-8')
        blk = struct.pack('>iH', count, len(utf)) + utf if chapter_len[c] else b''
        if len(blk) <= chapter_len[c]:
            break
    assert len(blk) <= chapter_len[c], (c, len(blk))
    out += blk + b'\0' * (chapter_len[c] - len(blk))
    m['dialogs'] = count
with open(os.path.join(OUT, 'dialog.bin'), 'wb') as f:
    f.write(out)

print('groups %d x anims %d; part rows: group 0 -> %d, others -> %d' % (n_groups, n_anims, chest_row, npc_row))
for s, m in enumerate(maps):
    print('map%-2d %2dx%-2d (cols x rows) markers %s dialogs %d' % (
        s, m['cols'], m['rows'],
        ' '.join('%d:%s@%d,%d' % (i, 'chest' if m['marker_group'][i] == 0 else 'npc', *m['pos'][i])
                 for i in range(m['count'])) or '-', m['dialogs']))
