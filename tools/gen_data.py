#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ (the jar root).

    python3 tools/gen_data.py           write p, l0_0, l1_0, r1, r2, r18
    python3 tools/gen_data.py --check   read the written files back and check them

Standard library only; the output is the same bytes on every run.

Formats (the Java readers are the reference):
  container   GameCanvas.loadResourceFile / readResourceBytes / readDataBlock
  p           GameCanvas.loadAppStrings
  l<n>_0      GameCanvas.decodeString / loadAppStrings
  r18 e2, e7  Sprite.loadPalettes, DCChivo.loadImages
  r1 e0       GameCanvas.loadMenuData / loadFrameData / loadAltData / loadThirdData
  r1 e8       MenuScreen.loadData / open
  sequences   Sprite.loadSequence / readFrame
"""

import colorsys
import os
import struct
import sys
import zlib

OUT_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Strings, one dict per language: string id -> text.  A real newline in a text is written as the
# two characters backslash + n, the line-break marker of ScrollMenu.wrapText / drawTextLines.
# "%U" is filled by GameCanvas.fillPlaceholders.  Ids that are missing here become empty entries.
# Ids fixed by the code: 1, 2, 4 (loadAppStrings), 24, 26, 46, 98 (Config), 48, 58 (HighScores,
# DCChivo.loadTexts), 49, 53, 54, 109-115 (MenuController), 59, 61, 86 (GameLevel / Sprite
# panels), 96, 99, 105-108 (MenuScreen), 100-102 (GameCanvas.getHintText), 104 (Config).
# ---------------------------------------------------------------------------------------------
STRINGS_EN = {
    1: "English",           # language table: the name shown in the language row
    2: "English",
    3: "Select",
    4: "EN",
    5: "OK",
    6: "Back",
    7: "Exit",
    8: "Pause",
    9: "Next",
    10: "Skip",
    11: "Play",
    12: "Main menu",
    13: "Settings",
    14: "Help",
    15: "About",
    16: "More games",
    17: "Sound",
    18: "Music",
    19: "Language",
    20: "Reset progress",
    21: "Off",
    22: "On",
    23: "Restart",
    24: "Continue",
    25: "Yes",
    26: "Cheat mode on",
    27: "No",
    28: "Reset all progress?",
    29: "Paused",
    30: "Move left and right with 4 and 6.\nYour cannon fires by itself.",
    31: "Press 5 to drop a bomb; each bomb costs a coin. Catch the falling bonuses.",
    32: "Clear all 20 levels to win. The left soft key pauses the game.",
    33: "A small arcade game for Java phones.",
    34: "Version 1.0",
    35: "Placeholder data made by tools/gen_data.py.",
    37: "English",
    38: "Espanol",
    46: "High scores",
    47: "Two players",
    48: "High scores",
    49: "Buy the full game to keep playing.",
    53: "Full version",
    54: "The full version is available.",
    58: "Best scores",
    59: "Level %U",
    61: "Game over",
    86: "Level complete!",
    96: "More games",
    98: "Press 5 to skip",
    99: "Press OK to visit",
    100: "Tip: tap left or right twice to turn fast.",
    101: "Tip: bonuses fall from the enemies.",
    102: "Tip: visit for more games.",
    104: "Open",
    105: "Visit",
    106: "en",
    107: "No link available.",
    108: "The link could not be opened.",
    109: "Trial version",
    110: "%U plays left",
    111: "The trial has ended.",
    112: "This is a limited trial.",
    113: "Buy",
    114: "Trial version only.",
    115: "Trial",
}

STRINGS_ES = {
    1: "Espanol",
    2: "Espanol",
    3: "Elegir",
    4: "ES",
    5: "Aceptar",
    6: "Volver",
    7: "Salir",
    8: "Pausa",
    9: "Siguiente",
    10: "Saltar",
    11: "Jugar",
    12: "Menu principal",
    13: "Ajustes",
    14: "Ayuda",
    15: "Acerca de",
    16: "Mas juegos",
    17: "Sonido",
    18: "Musica",
    19: "Idioma",
    20: "Borrar progreso",
    21: "No",
    22: "Si",
    23: "Reiniciar",
    24: "Continuar",
    25: "Si",
    26: "Trucos activados",
    27: "No",
    28: "Borrar todo el progreso?",
    29: "Pausa",
    30: "Muevete con 4 y 6.\nTu canon dispara solo.",
    31: "Pulsa 5 para soltar una bomba; cada bomba cuesta una moneda. Recoge los premios que caen.",
    32: "Supera los 20 niveles para ganar. La tecla de funcion izquierda pausa el juego.",
    33: "Un pequeno juego de arcade para moviles Java.",
    34: "Version 1.0",
    35: "Datos de prueba hechos por tools/gen_data.py.",
    37: "English",
    38: "Espanol",
    46: "Records",
    47: "Dos jugadores",
    48: "Records",
    49: "Compra el juego completo para seguir jugando.",
    53: "Version completa",
    54: "La version completa esta disponible.",
    58: "Mejores puntuaciones",
    59: "Nivel %U",
    61: "Fin del juego",
    86: "Nivel superado!",
    96: "Mas juegos",
    98: "Pulsa 5 para saltar",
    99: "Pulsa OK para visitar",
    100: "Consejo: pulsa dos veces a un lado para girar rapido.",
    101: "Consejo: los premios caen de los enemigos.",
    102: "Consejo: visita para ver mas juegos.",
    104: "Abrir",
    105: "Visitar",
    106: "es",
    107: "No hay enlace.",
    108: "No se pudo abrir el enlace.",
    109: "Version de prueba",
    110: "Quedan %U partidas",
    111: "La prueba ha terminado.",
    112: "Esta es una prueba limitada.",
    113: "Comprar",
    114: "Solo version de prueba.",
    115: "Prueba",
}

# Level names "Level 1".."Level 20" at ids 62..81 (no menu uses them yet).
for _n in range(20):
    STRINGS_EN[62 + _n] = "Level %d" % (_n + 1)
    STRINGS_ES[62 + _n] = "Nivel %d" % (_n + 1)

LANGUAGES = [STRINGS_EN, STRINGS_ES]          # l0_0, l1_0 (no gaps allowed)

# ---------------------------------------------------------------------------------------------
# App strings ("p"): 1-based index -> text (GameCanvas.getStringByIndex numbering).
# 10, 11 and 12 stay unset: they switch the trial on.  16 (cheat keys) stays unset too.
# ---------------------------------------------------------------------------------------------
APP_STRINGS = {
    2: "carrier",
    5: "http://127.0.0.1/a!.!http://127.0.0.1/b",
    7: STRINGS_EN[2],          # name of language 0, so it is the default
    22: "0",                   # hint column: getHintText(2) -> id -1 -> no hint
    25: "none",
}

# ---------------------------------------------------------------------------------------------
# Soft-key commands (r18 e7): cmd id -> (label string id, MIDP command type, which GameCanvas keeps
# as the command's priority: getCommandPriority).
# Types: SCREEN=1, BACK=2, CANCEL=3, OK=4, HELP=5, STOP=6, EXIT=7, ITEM=8.
# GameCanvas.placeCommand (mode 0) puts types 0/1 on the primary key and others on the secondary
# key, so forward commands use SCREEN and go left, BACK/EXIT go right; applyDefaultAction treats
# type 2 as "back".  24 and 34 are registered by MenuController / MenuScreen themselves.
# ---------------------------------------------------------------------------------------------
COMMANDS = {
    0: (3, 1),     # "Select"  menus (left), HighScores list
    1: (5, 1),     # "OK"      MenuController, MenuScreen pages, GameLevel dialogs, panel key
    5: (6, 2),     # "Back"    menus (right), HighScores, MenuScreen, MenuController
    6: (7, 7),     # "Exit"    main menu (right), MenuController (trial over)
    9: (8, 1),     # "Pause"   GameLevel state 0 (advanceFrame returns 1)
    12: (9, 1),    # "Next"    GameLevel banner
    13: (6, 2),    # "Back"    GameLevel.resetStage / tickState (returns 3)
    14: (10, 1),   # "Skip"    GameLevel banner
    15: (10, 1),   # "Skip"    panel key (Sprite.handleKey), Config cut scenes
}

# ---------------------------------------------------------------------------------------------
# Menu graph (r1 e0).  Items: 0..21 menu screens, 22..43 scene-driven items, 44..63 branches,
# numbered as Config switches on them (22 = alt screen, 23 = side select, 26 = high scores,
# 27 = more games, 29 = trial page at start, 31 = trial buy page, 32 = game, 33 = scores after a
# game, 40 = exit; branch 45 = "trial on", 57 = "two-player game", 59 = "two-player round
# cleared").
# ---------------------------------------------------------------------------------------------
N_MENUS, N_ALT, N_BRANCH = 22, 22, 20
# Resource groups (Scene.canMove/getGroupStepCount/loadGroupStep/releaseGroup).  Config loads the
# game in group 2 (AnimationPool chunk 4, then GameLevel.startState); the pause menu shares the
# group, so pausing keeps the game and leaving to any other item releases it.  Every other item
# is -1 (no group).
N_GROUPS = 3
GROUPS = {9: 2, 32: 2}
START = 45

# ACTIONS[action id] = target item (-1 = none).  Config.onAction gives ids their side effects:
# 0 = trial time-out (Config.reset makes one tick return 0), 3 = new game at the chosen level,
# 4 = two-player game, 6 = resume, 11 = pause, 12/13 = game over, 14/35 = sound switch,
# 15-17/36-38/40 = reset, 33 = restart; the others only move.
ACTIONS = [-1] * 37
ACTIONS[0] = 29      # trial page
ACTIONS[1] = 0       # main menu
ACTIONS[3] = 32      # new game
ACTIONS[4] = 23      # two players: side select first
ACTIONS[6] = 32      # resume
ACTIONS[7] = 31      # trial buy page
ACTIONS[8] = 27      # more games
ACTIONS[9] = 15      # level select
ACTIONS[10] = 32     # game after side select / next two-player round
ACTIONS[11] = 9      # pause menu
ACTIONS[12] = 33     # score board after a game
ACTIONS[13] = 59     # after a game: next round or score board
ACTIONS[18] = 26     # high scores
ACTIONS[19] = 4      # settings
ACTIONS[20] = 7      # help
ACTIONS[21] = 8      # about
ACTIONS[22] = 40     # exit
ACTIONS[24] = 11     # reset confirm
ACTIONS[25] = 4      # reset declined
ACTIONS[26] = 57     # after the score board: main menu or level select
ACTIONS[33] = 32     # restart
ACTIONS[36] = 4      # reset confirmed

# Rows: (0, label, action) selectable, (1, label, [option ids], action) value row,
#       (4, label) text.  Soft keys: (cmd, action) or None; action -1 means "no pair": the
# command then only does ScrollMenu's own job (slot 0 in layout 0 fires the focused row) or the
# default (a BACK-type command pops the history).
# layout 0 = list, 1 = paged text; align bit 2 centres rows; mode 1..5 = ScrollMenu.setMode;
# title_align bit 1 centres the title.
# Config shows or hides rows by index (Config.isActionAllowed / labelFor): main menu row 0 is the
# trial "buy" row, rows 1 and 7 the link rows, row 4 is labelled with string 46, rows 5, 8 and 11
# are never shown; settings rows 1-4 are never shown.
HIDDEN = (0, 12, 1)
MENUS = {
    0: dict(layout=0, align=2, mode=2, title=12, title_align=1,
            left=(0, -1), right=None,
            rows=[(0, 53, 7), (0, 16, 8), (0, 11, 9), (0, 47, 4), (0, 46, 18), HIDDEN,
                  (0, 13, 19), (0, 16, 8), HIDDEN, (0, 14, 20), (0, 15, 21), HIDDEN,
                  (0, 7, 22)]),
    4: dict(layout=0, align=2, mode=2, title=13, title_align=1,
            left=(0, -1), right=(5, -1),
            rows=[(1, 17, [21, 22], 35), HIDDEN, HIDDEN, HIDDEN, HIDDEN,
                  (1, 19, [37, 38], 23), (0, 20, 24)]),
    7: dict(layout=1, align=0, mode=2, title=14, title_align=1,
            left=(5, -1), right=None,
            rows=[(4, 30), (4, 31), (4, 32)]),
    8: dict(layout=1, align=0, mode=2, title=15, title_align=1,
            left=(5, -1), right=None,
            rows=[(4, 33), (4, 34), (4, 35)]),
    9: dict(layout=0, align=2, mode=2, title=29, title_align=1,
            left=(0, -1), right=(5, 6),
            rows=[(0, 24, 6), (0, 23, 33), (0, 12, 1)]),
    11: dict(layout=0, align=2, mode=2, title=28, title_align=1,
             left=(0, -1), right=(5, -1),
             rows=[(0, 25, 36), (0, 27, 25)]),
    15: dict(layout=0, align=2, mode=2, title=11, title_align=1,
             left=(0, -1), right=(5, -1),
             rows=[(0, 62 + n, 3) for n in range(20)]),
}
# Menu items not listed above point at this record (never built unless an action targets them).
PLACEHOLDER_MENU = dict(layout=0, align=2, mode=2, title=12, title_align=1,
                        left=(0, -1), right=None, rows=[(0, 12, 1)])

# Scene-driven items 22..43: list of actions (the first one is run by action -2).  The score
# board after a one-player game leads on to the level select, which saves the progress; after a
# two-player game to the main menu, the screen the game was started from.
ALT = {23: [10], 26: [1], 27: [1], 29: [1], 31: [1], 32: [13], 33: [26], 40: []}
# Branch items 44..63: (action if Scene.isConditionMet, action otherwise).  (-1, -1) must never be
# targeted: startMenuStep would loop on it forever.
BRANCH = {45: (0, 1), 57: (1, 9), 59: (10, 12)}

# ---------------------------------------------------------------------------------------------
# r1: sequences and other entries.
# ---------------------------------------------------------------------------------------------
R1_COUNT = 124

# Placeholder sequences: entry -> settings that differ from the default (16x16, hotspot in the
# middle, one frame of 100 ms, looping, one rect of type 0 over the box, one fillRect).
SEQ_DEFAULT = dict(w=16, h=16, dur=100, loop=True)
SEQ_OVERRIDES = {
    9: dict(w=64, h=32, dur=1500, loop=False),     # 65545 small-font image (none) / splash
    10: dict(w=64, h=32, dur=1500, loop=False),    # 65546 bold-font image (none) / splash
    11: dict(w=8, h=8, dur=0, loop=True, shape=False),   # 65547 regular-font image (none)
    21: dict(dur=500),                             # 65557 player idle
    22: dict(dur=600),                             # 65558 player dying
    26: dict(w=24, h=24),                          # 65562 lives icon (GameLevel.drawLives)
    41: dict(dur=500),                             # 65577 player entry
    48: dict(w=48, h=24),                          # 65584 HUD bar (ProgressBar bars)
    60: dict(w=120, h=12),                         # 65596 ProgressBar track (fill track)
    63: dict(w=16, h=16),                          # 65599 Config.frameTable
    78: dict(dur=300),                             # 65614 landing effect
    80: dict(w=64, h=32),                          # 65616 GameLevel.menuSprite
    96: dict(w=8, h=8),                            # 65632 ProgressBar icon
    97: dict(w=8, h=8),                            # 65633 ProgressBar icon
    105: dict(w=64, h=64, dur=1000),               # 65641 Config detail animation
}

# ScrollMenu arrow models: DCChivo.loadSpriteSets uses {65551, 65553, 65552} (up) and
# {65554, 65556, 65555} (down): sequence 0 idle, 1 "moved" (played once), 2 "scrolling".
ARROW_UP = {15: 0, 17: 1, 16: 2}
ARROW_DOWN = {18: 0, 20: 1, 19: 2}

MIDI_ENTRIES = {1: "menu", 2: "jingle", 3: "game"}   # 65537 / 65538 / 65539 (audio/midi)
PNG_ENTRIES = {6: "left", 7: "right"}                # 65542 / 65543 MenuScreen arrows
PAGE_TABLE_ENTRY = 8                                 # 65544 MenuScreen page table
# MenuScreen page rows: (sub text id, title text id, sub image id, title image id); one row per
# link in app string 5.
PAGE_ROWS = [(99, 96, -1, -1), (99, 16, -1, -1)]


# =============================================================================================
# Writers
# =============================================================================================

def container(entries):
    """u32 total size, u32 entry count, u32 absolute offset per entry, then the data."""
    header = 8 + 4 * len(entries)
    offsets = []
    pos = header
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    out = struct.pack(">II", pos, len(entries)) + b"".join(struct.pack(">I", o) for o in offsets)
    return out + b"".join(entries)


def modified_utf8(text):
    """Java DataOutputStream.writeUTF: u16 length + modified UTF-8."""
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if c > 0xFFFF:
            raise ValueError("only BMP characters are supported")
        if 1 <= c <= 0x7F:
            data.append(c)
        elif c <= 0x7FF:
            data += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            data += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    if len(data) > 0xFFFF:
        raise ValueError("string too long for writeUTF")
    return struct.pack(">H", len(data)) + bytes(data)


def stored_text(text):
    """The text as stored: a real newline becomes the two characters backslash + n."""
    return text.replace("\n", "\\n")


def language_file(strings, max_id):
    texts = {k: stored_text(v) for k, v in strings.items()}
    used = sorted(set("".join(texts.values())) - {" "})
    charset = " " + "".join(used)
    if len(charset) > 256:
        raise ValueError("charset has more than 256 characters")
    index = {ch: i for i, ch in enumerate(charset)}
    entries = [b"\x00\x00" + modified_utf8(charset)]
    for k in range(1, max_id + 1):
        entries.append(bytes(index[ch] for ch in texts.get(k, "")))
    return container(entries)


def app_strings_file():
    out = bytearray()
    for idx in sorted(APP_STRINGS):
        if not 1 <= idx <= 25:
            raise ValueError("app string index must be 1..25")
        out += struct.pack(">b", idx) + modified_utf8(APP_STRINGS[idx])
    return bytes(out)


def command_table():
    out = bytearray()
    for cmd in sorted(COMMANDS):
        label, ctype = COMMANDS[cmd]
        out += struct.pack(">BiBiB", cmd, label, 0, -1, ctype)
    return bytes(out)


def colour_for(n):
    """A distinct, fully opaque ARGB colour for placeholder n."""
    hue = (n * 0.61803398875) % 1.0
    r, g, b = colorsys.hsv_to_rgb(hue, 0.75, 0.95)
    return (0xFF << 24) | (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)


def sequence(frames, loop=True, origin=(0, 0), size=(16, 16)):
    """One sequence (Sprite.loadSequence), hasBox 0, every frame with its own data.

    frames: list of dict(dur=ms, rects=[(type, x, y, w, h)], shapes=[(cmd, argb, x, y, w, h)]).
    """
    durs = [f["dur"] for f in frames]
    coords = [origin[0], origin[1]]
    sizes = [size[0], size[1]]
    for f in frames:
        for (_t, x, y, w, h) in f["rects"]:
            coords += [x, y]
            sizes += [w, h]
        for (_c, _argb, x, y, w, h) in f["shapes"]:
            coords += [x, y]
            sizes += [w, h]
    wide = any(not -128 <= c <= 127 for c in coords) or any(not 0 <= s <= 255 for s in sizes)
    long_durs = any(d > 255 for d in durs)
    flags = (1 if wide else 0) | (2 if long_durs else 0)
    c = ">h" if wide else ">b"          # signed coordinate
    d = ">h" if wide else ">B"          # size
    t = ">H" if long_durs else ">B"     # duration

    out = bytearray(struct.pack(">BB??", flags, len(frames), loop, False))
    out += struct.pack(c, origin[0]) + struct.pack(c, origin[1])
    out += struct.pack(d, size[0]) + struct.pack(d, size[1])
    out += b"\x00"                                  # extra
    out += b"\xff" * len(frames)                    # share index: own data
    for dur in durs:
        out += struct.pack(t, dur)
    out += b"\x00"                                  # hasBox
    for f in frames:
        out += struct.pack(">hh" if wide else ">BB", 0, 0)
        out += struct.pack(">B", len(f["rects"]))
        for (rtype, x, y, w, h) in f["rects"]:
            out += struct.pack(">B", rtype) + struct.pack(c, x) + struct.pack(c, y)
            out += struct.pack(d, w) + struct.pack(d, h)
        out += struct.pack(">h", len(f["shapes"]))
        for (cmd, argb, x, y, w, h) in f["shapes"]:
            if cmd in (1, 7, 9, 10):
                raise ValueError("only shape commands are written here")
            out += struct.pack(">Bi", cmd, argb - (1 << 32) if argb >= 1 << 31 else argb)
            if wide:
                out += struct.pack(">hhhh", x, y, w, h)
            elif cmd == 4:
                out += struct.pack(">bbbb", x, y, w, h)
            else:
                out += struct.pack(">bbBB", x, y, w, h)
    return bytes(out)


def placeholder_sequence(entry):
    s = dict(SEQ_DEFAULT)
    s.update(SEQ_OVERRIDES.get(entry, {}))
    w, h = s["w"], s["h"]
    ox, oy = w // 2, h // 2
    rects = [(0, -ox, -oy, w, h)]
    shapes = [] if s.get("shape") is False else [(2, colour_for(entry), -ox, -oy, w, h)]
    return sequence([dict(dur=s["dur"], rects=rects, shapes=shapes)], loop=s["loop"],
                    origin=(ox, oy), size=(w, h))


def arrow_sequence(up, kind):
    """A small stepped triangle, 12x6 with the hotspot in the middle."""
    colour = 0xFFFFFFFF if kind == 0 else (0xFFFFFF00 if kind == 1 else 0xFFFF8000)
    steps = [(-1, 2), (-3, 6), (-5, 10)]           # (x, width) from the tip outwards
    shapes = []
    for i, (x, w) in enumerate(steps):
        y = -3 + 2 * i if up else 1 - 2 * i
        shapes.append((2, colour, x, y, w, 2))
    return sequence([dict(dur=100, rects=[(0, -6, -3, 12, 6)], shapes=shapes)],
                    loop=(kind != 1), origin=(6, 3), size=(12, 6))


def midi(kind):
    """Standard MIDI File, format 0, one track, 96 ticks per quarter note."""
    tunes = {
        "menu": (0, [60, 64, 67, 72, 67, 64, 60, 55], 48),
        "jingle": (80, [72, 76, 79], 24),
        "game": (33, [48, 55, 48, 55, 50, 57, 50, 57], 48),
    }
    program, notes, length = tunes[kind]

    def vlq(n):
        out = [n & 0x7F]
        n >>= 7
        while n:
            out.insert(0, 0x80 | (n & 0x7F))
            n >>= 7
        return bytes(out)

    track = bytearray()
    track += vlq(0) + b"\xff\x51\x03" + (500000).to_bytes(3, "big")   # tempo 120 bpm
    track += vlq(0) + bytes([0xC0, program])
    for note in notes:
        track += vlq(0) + bytes([0x90, note, 100])
        track += vlq(length) + bytes([0x80, note, 64])
    track += vlq(0) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + bytes(track))


def png(width, height, pixel):
    """RGBA PNG; pixel(x, y) -> (r, g, b, a)."""
    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    raw = bytearray()
    for y in range(height):
        raw.append(0)                                # filter: none
        for x in range(width):
            raw += bytes(pixel(x, y))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


def solid_png(width, height, rgb):
    return png(width, height, lambda x, y: (rgb[0], rgb[1], rgb[2], 255))


def arrow_png(direction):
    """8x12 triangle on a transparent background, pointing left or right."""
    def pixel(x, y):
        dist = abs(y - 5.5)                          # 0.5 .. 5.5 from the middle row
        reach = (x + 0.5) if direction == "right" else (7.5 - x)
        inside = dist <= 6 - reach * 0.75
        return (255, 255, 255, 255) if inside else (0, 0, 0, 0)
    return png(8, 12, pixel)


def page_table():
    out = struct.pack(">b", len(PAGE_ROWS))
    for row in PAGE_ROWS:
        out += struct.pack(">iiii", *row)
    return out


def menu_record(m):
    rows = m["rows"]
    out = bytearray(struct.pack(">BBBB", len(rows), m["layout"], m["align"], m["mode"]))
    out += struct.pack(">i", m["title"]) + b"\x00" * 5 + struct.pack(">B", m["title_align"])
    for key in (m["left"], m["right"]):
        cmd, action = key if key is not None else (-1, -1)
        out += struct.pack(">bB", cmd, action & 0xFF)
    for row in rows:
        kind = row[0]
        if kind == 0:
            _k, label, action = row
            out += struct.pack(">Bi", 0, label) + b"\x00" * 15 + struct.pack(">B", action & 0xFF)
        elif kind == 1:
            _k, label, options, action = row
            out += struct.pack(">Bi", 1, label) + b"\x00" * 20 + struct.pack(">B", len(options))
            out += b"".join(struct.pack(">i", o) for o in options)
            out += b"\x00" * (5 * len(options)) + struct.pack(">B", action & 0xFF)
        elif kind == 4:
            _k, label = row
            out += struct.pack(">Bi", 4, label) + b"\x00" * 5
        else:
            raise ValueError("row kind %r is not supported" % (kind,))
    return bytes(out)


def menu_graph():
    n_items = N_MENUS + N_ALT + N_BRANCH
    head = bytearray(struct.pack(">BB", len(ACTIONS), 0))
    head += b"".join(struct.pack(">h", t) for t in ACTIONS)
    head += struct.pack(">BBBB", N_GROUPS, N_MENUS, N_ALT, N_BRANCH)
    head += b"".join(struct.pack(">b", GROUPS.get(i, -1)) for i in range(n_items))
    body_start = len(head) + 2 * n_items + 1

    body = bytearray()
    offsets = [0] * n_items
    shared = {}                                      # identical records are written once

    def place(record):
        if record not in shared:
            shared[record] = body_start + len(body)
            body.extend(record)
        return shared[record]

    for item in range(N_MENUS):
        offsets[item] = place(menu_record(MENUS.get(item, PLACEHOLDER_MENU)))
    for item in range(N_MENUS, N_MENUS + N_ALT):
        acts = ALT.get(item, [])
        offsets[item] = place(bytes([len(acts)] + [a & 0xFF for a in acts]))
    for item in range(N_MENUS + N_ALT, n_items):
        a, b = BRANCH.get(item, (-1, -1))
        offsets[item] = place(bytes([a & 0xFF, b & 0xFF]))

    if body_start + len(body) > 0x7FFF:
        raise ValueError("menu graph larger than 32 KB (offsets are s16)")
    out = head + b"".join(struct.pack(">h", o) for o in offsets) + struct.pack(">B", START)
    assert len(out) == body_start
    return bytes(out + body)


def r1_entries():
    entries = []
    for e in range(R1_COUNT):
        if e == 0:
            entries.append(menu_graph())
        elif e in MIDI_ENTRIES:
            entries.append(midi(MIDI_ENTRIES[e]))
        elif e in PNG_ENTRIES:
            entries.append(arrow_png(PNG_ENTRIES[e]))
        elif e == PAGE_TABLE_ENTRY:
            entries.append(page_table())
        elif e in ARROW_UP:
            entries.append(arrow_sequence(True, ARROW_UP[e]))
        elif e in ARROW_DOWN:
            entries.append(arrow_sequence(False, ARROW_DOWN[e]))
        else:
            entries.append(placeholder_sequence(e))
    return entries


def r2_entries():
    """Plain PNG placeholders, for image commands with palette 253 (file id 0x20000 + n)."""
    return [solid_png(8, 8, (255, 255, 255)), solid_png(16, 16, (220, 40, 40)),
            solid_png(32, 32, (40, 80, 220)), solid_png(64, 32, (40, 160, 60))]


def r18_entries():
    entries = [b""] * 8
    entries[2] = b""                                 # palette list: no palettes
    entries[7] = command_table()
    return entries


def build_all():
    max_id = max(max(s) for s in LANGUAGES)
    files = {"p": app_strings_file()}
    for n, strings in enumerate(LANGUAGES):
        files["l%d_0" % n] = language_file(strings, max_id)
    files["r1"] = container(r1_entries())
    files["r2"] = container(r2_entries())
    files["r18"] = container(r18_entries())
    return files


# =============================================================================================
# Self-check: read the files back the way the Java readers do.
# =============================================================================================

class Reader:
    def __init__(self, data, pos=0):
        self.data, self.pos = data, pos

    def take(self, fmt):
        size = struct.calcsize(fmt)
        if self.pos + size > len(self.data):
            raise EOFError("read past the end at %d" % self.pos)
        value = struct.unpack_from(fmt, self.data, self.pos)
        self.pos += size
        return value[0] if len(value) == 1 else value

    def utf(self):
        n = self.take(">H")
        raw = self.data[self.pos:self.pos + n]
        if len(raw) != n:
            raise EOFError("short UTF")
        self.pos += n
        return raw.replace(b"\xc0\x80", b"\x00").decode("utf-8")

    def done(self):
        return self.pos >= len(self.data)


def read_container(data):
    total, count = struct.unpack_from(">II", data, 0)
    if total != len(data):
        raise ValueError("total size %d != file length %d" % (total, len(data)))
    offs = [struct.unpack_from(">I", data, 8 + 4 * i)[0] for i in range(count)]
    entries = []
    for i in range(count):
        end = offs[i + 1] if i + 1 < count else total
        if not 8 + 4 * count <= offs[i] <= end <= total:
            raise ValueError("bad offset for entry %d" % i)
        entries.append(data[offs[i]:end])
    return entries


def read_sequence(data):
    """Port of Sprite.loadSequence/readFrame; returns (nFrames, [rect types of frame 0], images)."""
    r = Reader(data)
    flags = r.take(">B")
    byte_coords = (flags & 1) == 0
    c, d = (">b", ">B") if byte_coords else (">h", ">h")
    n = r.take(">B")
    r.take(">?")
    r.take(">?")
    for fmt in (c, c, d, d):
        r.take(fmt)
    r.take(">B")
    share = [r.take(">B") for _ in range(n)]
    for _ in range(n):
        r.take(">B" if (flags & 2) == 0 else ">H")
    if r.take(">?"):
        for fmt in (c, c, d, d):
            r.take(fmt)
        for _track in range(6):
            for _k in range(r.take(">B")):
                r.take(">i")
                r.take(">B")
                r.take(">i" if _track in (0, 3, 4, 5) else c)
    first_rects, images = None, 0
    for i in range(n):
        if n > 1 and share[i] != 255:
            continue
        r.take(">BB" if byte_coords else ">hh")
        rects = []
        for _ in range(r.take(">B")):
            rects.append(r.take(">B"))
            for fmt in (c, c, d, d):
                r.take(fmt)
        if first_rects is None:
            first_rects = rects
        for _ in range(r.take(">h")):
            cmd = r.take(">B")
            if cmd == 1:
                r.take(c), r.take(c), r.take(">B"), r.take(">i"), r.take(">B")
                images += 1
            elif cmd == 9:
                r.take(c), r.take(c), r.take(">B"), r.take(">i")
            elif cmd == 7:
                r.take(c), r.take(c), r.take(d), r.take(d)
            elif cmd == 10:
                raise ValueError("emitters are not checked")
            else:
                r.take(">i")
                for _k in range(4):
                    r.take(">b" if byte_coords else ">h")
    if not r.done():
        raise ValueError("%d trailing bytes" % (len(data) - r.pos))
    return n, first_rects or [], images


def read_menu_graph(data, check_string, check_command):
    r = Reader(data)
    n_actions = r.take(">B")
    r.take(">B")
    actions = [r.take(">h") for _ in range(n_actions)]
    n_groups, n1, n2, n3 = r.take(">BBBB")
    total = n1 + n2 + n3
    groups = [r.take(">b") for _ in range(total)]
    offsets = [r.take(">h") for _ in range(total)]
    start = r.take(">B")
    assert start < total, "start item out of range"
    assert all(-1 <= g < n_groups for g in groups), "group out of range"
    assert all(-1 <= t < total for t in actions), "action target out of range"

    def action_ok(a):
        assert a == -1 or 0 <= a < n_actions, "action %d out of range" % a

    menus_built = 0
    for item in range(n1):
        m = Reader(data, offsets[item])
        rows, layout, align, mode = m.take(">BBBB")
        check_string(m.take(">i"))
        m.take(">5s")
        m.take(">B")
        for _side in range(2):
            cmd, act = m.take(">bB")
            if cmd >= 0:
                check_command(cmd)
            action_ok(-1 if act == 255 else act)
        for _row in range(rows):
            kind = m.take(">B")
            if kind == 0:
                check_string(m.take(">i"))
                m.take(">15s")
                a = m.take(">B")
                action_ok(-1 if a == 255 else a)
            elif kind == 1:
                check_string(m.take(">i"))
                m.take(">20s")
                n_opt = m.take(">B")
                for _o in range(n_opt):
                    check_string(m.take(">i"))
                m.take(">%ds" % (5 * n_opt))
                a = m.take(">B")
                action_ok(-1 if a == 255 else a)
            elif kind == 4:
                check_string(m.take(">i"))
                m.take(">5s")
            else:
                raise ValueError("unsupported row kind %d" % kind)
        menus_built += 1
    for item in range(n1, n1 + n2):
        m = Reader(data, offsets[item])
        for _a in range(m.take(">B")):
            a = m.take(">B")
            action_ok(-1 if a == 255 else a)
    for item in range(n1 + n2, total):
        m = Reader(data, offsets[item])
        for _a in range(2):
            a = m.take(">B")
            action_ok(-1 if a == 255 else a)
    for t in [t for t in actions if t != -1]:
        if n1 + n2 <= t < total:
            pair = Reader(data, offsets[t]).take(">BB")
            assert pair != (255, 255), "branch %d is targeted but has no way out" % t
    return dict(actions=n_actions, groups=n_groups, items=(n1, n2, n3), start=start,
                menus=menus_built)


def check_png(data):
    assert data[:8] == b"\x89PNG\r\n\x1a\n", "not a PNG"
    pos = 8
    size = None
    while pos < len(data):
        n = struct.unpack_from(">I", data, pos)[0]
        tag = data[pos + 4:pos + 8]
        body = data[pos + 8:pos + 8 + n]
        crc = struct.unpack_from(">I", data, pos + 8 + n)[0]
        assert zlib.crc32(tag + body) & 0xFFFFFFFF == crc, "bad CRC in %r" % tag
        if tag == b"IHDR":
            size = struct.unpack_from(">II", body, 0)
        pos += 12 + n
    return size


def check_midi(data):
    assert data[:4] == b"MThd" and data[14:18] == b"MTrk", "not a MIDI file"
    n = struct.unpack_from(">I", data, 18)[0]
    assert len(data) == 22 + n and data[-3:] == b"\xff\x2f\x00", "bad MIDI track"


def check(out_dir):
    ok = True

    def load(name):
        with open(os.path.join(out_dir, name), "rb") as f:
            return f.read()

    # p
    r = Reader(load("p"))
    app = {}
    while not r.done():
        idx = r.take(">b")
        app[idx] = r.utf()
    print("p: %d app strings, indices %s" % (len(app), sorted(app)))
    assert not {10, 11, 12} & set(app), "trial strings must stay unset"

    # languages
    names = []
    lang_strings = []
    n = 0
    while os.path.exists(os.path.join(out_dir, "l%d_0" % n)):
        entries = read_container(load("l%d_0" % n))
        e0 = Reader(entries[0])
        e0.take(">BB")
        charset = e0.utf()
        assert len(charset) <= 256
        strings = {}
        for k in range(1, len(entries)):
            assert all(i < len(charset) for i in entries[k]), "string id %d is past the charset" % k
            strings[k] = entries[k]
        # The language name is compared in its stored form: app string 7 through this charset.
        name = app.get(7, "")
        names.append(all(ch in charset for ch in name)
                     and bytes(charset.index(ch) for ch in name) == strings[2])
        lang_strings.append(strings)
        print("l%d_0: %d entries, charset %d chars, used ids %d"
              % (n, len(entries), len(charset), sum(1 for v in strings.values() if v)))
        n += 1
    assert any(names), "app string 7 names no language"
    assert n >= 1 and all(s.get(1) and s.get(2) and s.get(4) for s in lang_strings)

    def check_string(sid):
        if sid in (-1, -2):
            return
        for s in lang_strings:
            assert sid in s and s[sid], "string id %d is empty or missing" % sid

    # r18
    r18 = read_container(load("r18"))
    assert len(r18) >= 8 and len(r18[2]) % 4 == 0
    table = r18[7]
    assert len(table) % 11 == 0, "command table is not made of 11-byte records"
    cmds = {}
    for i in range(0, len(table), 11):
        cmd, label, is_sprite, image, ctype = struct.unpack_from(">BiBiB", table, i)
        assert is_sprite in (0, 1) and image == -1
        check_string(label)
        cmds[cmd] = (label, ctype)
    print("r18: %d entries, %d palettes, %d commands %s"
          % (len(r18), len(r18[2]) // 4, len(cmds), sorted(cmds)))

    def check_command(cmd):
        assert cmd in cmds or cmd in (24, 34), "command %d is not registered" % cmd

    # r1
    r1 = read_container(load("r1"))
    graph = read_menu_graph(r1[0], check_string, check_command)
    print("r1: %d entries; menu graph %s" % (len(r1), graph))
    for e in MIDI_ENTRIES:
        check_midi(r1[e])
    for e in PNG_ENTRIES:
        check_png(r1[e])
    pr = Reader(r1[PAGE_TABLE_ENTRY])
    rows = pr.take(">b")
    for _ in range(rows):
        sub, title, sub_img, title_img = pr.take(">iiii")
        check_string(sub)
        check_string(title)
        assert sub_img == -1 and title_img == -1
    links = app[5].split("!.!")
    assert rows == len(links), "MenuScreen needs one page row per link"
    special = set(MIDI_ENTRIES) | set(PNG_ENTRIES) | {0, PAGE_TABLE_ENTRY}
    seq_count = 0
    for e in range(len(r1)):
        if e in special:
            continue
        frames, rects, images = read_sequence(r1[e])
        assert frames >= 1
        if e in (9, 10, 11):
            assert images == 0, "font image entry %d must have no image command" % e
        seq_count += 1
    print("r1: %d sequences parsed, MIDI %s, PNG %s, page table %d rows"
          % (seq_count, sorted(MIDI_ENTRIES), sorted(PNG_ENTRIES), rows))

    # every id the gameplay code asks for has a sequence with a type-0 rect
    needed = [65557, 65558, 65559, 65560, 65561, 65562, 65565, 65566, 65568, 65569, 65570,
              65571, 65572, 65573, 65574, 65575, 65576, 65577, 65579, 65580, 65581, 65583,
              65584, 65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594, 65596,
              65599, 65600, 65601, 65602, 65603, 65604, 65605, 65606, 65607, 65608, 65609,
              65610, 65611, 65612, 65613, 65614, 65615, 65616, 65624, 65626, 65627, 65628,
              65629, 65632, 65633, 65641]
    for rid in needed:
        e = rid - 65536
        _f, rects, _i = read_sequence(r1[e])
        assert 0 in rects, "id %d has no rect of type 0" % rid

    # r2
    r2 = read_container(load("r2"))
    print("r2: %d entries, PNG sizes %s" % (len(r2), [check_png(p) for p in r2]))

    for name in sorted(os.listdir(out_dir)):
        print("  %-5s %6d bytes" % (name, os.path.getsize(os.path.join(out_dir, name))))
    print("check OK" if ok else "check FAILED")
    return ok


def main():
    out_dir = os.path.normpath(OUT_DIR)
    if "--check" in sys.argv[1:]:
        sys.exit(0 if check(out_dir) else 1)
    os.makedirs(out_dir, exist_ok=True)
    for name, data in sorted(build_all().items()):
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(data)
        print("wrote %-5s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
