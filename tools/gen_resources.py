#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources (the classpath root).

Images are blank: fully transparent, except the battle backgrounds, which are one opaque dark
colour because nothing else clears the arena behind them. Each size is the smallest rectangle the
code cuts or clips from that image; 1x1 means the code only ever draws the whole image. Battle
animation data (/battle/*.bin) is the big-endian short format BattleScene.loadAnimation reads.
Music is a silent Standard MIDI File. /1.bin, mapN.bin and /dialog.bin are made elsewhere.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

CLEAR = (0, 0, 0, 0)
DARK = (16, 16, 32, 255)

# path (without .png) -> (width, height)
IMAGES = {
    # MainCanvas
    "LORD": (60, 67),          # spriteFrames, cut with drawRegion by Hero.drawAnimation
    "Dialog": (42, 17),        # corner 0,0,21,17 and edge 21,0,21,17
    "fail": (42, 17),          # same layout as Dialog
    "DialogRead": (30, 16),    # Actor: clips 16..30 and 0..17 of it, 16 high
    "menuarrow": (12, 16),
    "menu": (60, 84),          # six 14-px rows shown through a 60x14 clip
    "hand": (1, 1), "arrow": (1, 1), "huoniao": (1, 1), "yuanhuo": (1, 1), "logo": (1, 1),
    "v1": (1, 1), "v52": (1, 1), "v53": (1, 1), "pre": (1, 1), "FailImg": (1, 1),
    # Hero
    "hero01": (157, 180),      # spriteRects, cut with drawRegion
    # GameMenu
    "gamingmenu/choosetext0": (27, 56), "gamingmenu/choosetext1": (27, 56),
    "gamingmenu/proptext0": (27, 56), "gamingmenu/proptext1": (27, 56),
    "gamingmenu/chooseback0": (1, 1), "gamingmenu/chooseback1": (1, 1),
    "gamingmenu/menuboarder": (6, 1),
    "gamingmenu/backboarderconer": (21, 17),   # graphics.drawRegion 0,0,21,17
    "gamingmenu/backboarder": (4, 4),
    "gamingmenu/headboard": (4, 4), "gamingmenu/headboardconer": (4, 4),
    "gamingmenu/talkboard": (4, 4), "gamingmenu/talkboardconer": (4, 4),
    "gamingmenu/jinengboard": (4, 4), "gamingmenu/jinengboardconer": (4, 4),
    "gamingmenu/headboard_attrib": (37, 9),
    "gamingmenu/shopboard": (1, 1), "gamingmenu/headflag": (1, 1), "gamingmenu/cancel": (1, 1),
    "gamingmenu/attributetext": (23, 168),     # 23x12 cells, frames 0..13
    "gamingmenu/arrowup": (11, 7),
    "gamingmenu/props": (112, 32),             # 16x16 icons, 7 a row, icons 0..13
    "num0": (55, 7),                           # 5x7 glyphs 0-9 and a slash
    "num1": (77, 7),                           # 7x7 glyphs 0-9 and a slash
    "playername": (34, 36),                    # 34x12 row per hero 0..2
    "infoicon": (9, 22),
    "moneyflag": (1, 1), "return": (1, 1),
    "arrowupright": (20, 10),                  # drawRegion 10,0,10,10
    "okcancel": (25, 10),                      # 0,0,13,10 and 14,0,11,10
    # BattleScene (headPortrait also used by GameMenu)
    "battle/headPortrait1": (160, 24), "battle/headPortrait2": (160, 24),
    "battle/headPortrait3": (160, 24),         # 40x24 frames 0..3
    "battle/info/window_blue_l_fringe": (4, 4), "battle/info/window_blue_l_middle": (4, 4),
    "battle/info/window_yellow_l_fringe": (4, 4), "battle/info/window_yellow_l_middle": (4, 4),
    "battle/info/window_blue_m_fringe": (4, 4), "battle/info/window_blue_m_middle": (4, 4),
    "battle/info/window_black_m_fringe": (4, 4), "battle/info/window_black_m_middle": (4, 4),
    "battle/info/choiceRim_blue_s": (4, 4),
    "battle/info/menu_sign": (52, 13),         # four 13x13 icons
    "battle/info/signRim_blue_l": (19, 19), "battle/info/signRim_yellow_l": (19, 19),
    "battle/number_gules_l": (182, 13),        # 14x13 glyphs 0..12
    "battle/number_green_l": (154, 13),        # 14x13 glyphs 0..10
    "battle/number_white_s": (55, 7),          # 5x7 glyphs 0..10
    "battle/dodge": (1, 1),
    "battle/effect": (32, 32),
    "battle/protagonist1": (32, 32), "battle/protagonist2": (32, 32), "battle/protagonist3": (32, 32),
}
for i in range(1, 5):
    IMAGES["battle/SpecialIcon%d" % i] = (1, 1)
    IMAGES["battle/background%d" % i] = (240, 224)
for i in range(1, 4):
    IMAGES["battle/indicator%d" % i] = (1, 1)
for i in list(range(1, 17)) + [18, 19]:          # BattleScene.monsterStats column 21
    IMAGES["battle/monster%d" % i] = (32, 32)

# Dialog portraits "/XY.png" are named in dialog.bin; the only one it names, /00.png, is written
# by gen_maps.py together with dialog.bin, so none is made here.

# battle animation name -> number of actions
ANIMATIONS = {"effect": 13, "protagonist1": 8, "protagonist2": 8, "protagonist3": 8}

MUSIC = ["menu", "fight", "getGood", "fail"]


def png(width, height, rgba):
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    row = b"\x00" + bytes(rgba) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def animation(actions):
    shorts = [1, 1, 0, -16, -32, 0, 0]      # 1 frame of 1 part {module 0, dx, dy, a, b}
    shorts += [actions] + [1, 0] * actions  # every action is 1 frame long: frame 0
    shorts += [1, 4, 0, 0, 32, 32]          # 1 module {srcX, srcY, w, h}
    return struct.pack(">%dh" % len(shorts), *shorts)


# MThd (format 0, 1 track, 96 ticks a quarter), then an MTrk holding only end-of-track
SILENT_MIDI = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
               + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")


def write(name, data):
    path = os.path.join(ROOT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    for name, (w, h) in IMAGES.items():
        colour = DARK if name.startswith("battle/background") else CLEAR
        write(name + ".png", png(w, h, colour))
    for name, actions in ANIMATIONS.items():
        write("battle/" + name + ".bin", animation(actions))
    for name in MUSIC:
        write(name + ".mid", SILENT_MIDI)


if __name__ == "__main__":
    main()
