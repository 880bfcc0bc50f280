#!/usr/bin/env python3
"""Generate the binary game data of FantasticFour into src/main/resources/.

Writes (all paths relative to the repository root, the parent of tools/):
  Xmen.cat          hero models F/H/I/T, object sprites, cutscene scripts
  XmenF/H/I/T.cat   one 4-frame idle animation per hero (slot F_00 etc.)
  XmenLvl.cat       level layouts lev_01..lev_13 and their block shapes ent_01..ent_13
  *.png             logos, splash, HUD bar strip, portrait sheet
  *.wav, *.mid      sound effects and title music

All art is a simple placeholder (flat-coloured triangles, solid-colour images)
and every sound is silent.  The formats are the ones read by GameView.java
(openResource, loadModel, readFrame, drawSpriteFrame) and GameLevel.java
(loadLevelData, drawLayer, buildEnemies, startCutscene).  Catalog entries are
found by the Java String.hashCode() of "/" + name + ".bin".  Everything is
big-endian.  Python 3 stdlib only; the output is deterministic.  A self-check
re-reads the catalogs at the end.
"""
import struct
import wave
import zlib
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
RES = ROOT / "src" / "main" / "resources"


# ---------------------------------------------------------------- helpers
def java_hash(s):
    h = 0
    for c in s:
        h = (31 * h + ord(c)) & 0xFFFFFFFF
    return h - (1 << 32) if h & 0x80000000 else h


def entry_hash(name):
    return java_hash("/" + name + ".bin")


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def write_catalog(filename, entries):
    """entries: list of (name, payload bytes).  Header: int 0, int count."""
    out = [struct.pack(">ii", 0, len(entries))]
    for name, payload in entries:
        out.append(struct.pack(">ii", entry_hash(name), len(payload)) + payload)
    (RES / filename).write_bytes(b"".join(out))


def rgb(r, g, b):
    """24-bit colour to the game's 15-bit r<<10|g<<5|b."""
    return (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


FLAME = 0x7C1F  # the renderer swaps this colour for hero H's pulsing flame


# ------------------------------------------------------- models & sprites
class Mesh:
    """One part record: vertices in world units (scaled on output), y up."""

    def __init__(self, scale=128):
        self.scale, self.verts, self.faces = scale, [], []

    def poly(self, colour, *pts):
        """Convex polygon, fan-split into triangles with local indices."""
        base = len(self.verts)
        self.verts += [(round(x * self.scale), round(y * self.scale)) for x, y in pts]
        for i in range(1, len(pts) - 1):
            self.faces.append((colour, base, base + i, base + i + 1))
        return self

    def mirror_poly(self, colour, *pts):
        """The polygon and its mirror image across x = 0."""
        self.poly(colour, *pts)
        return self.poly(colour, *[(-x, y) for x, y in reversed(pts)])

    def data(self):
        # element 0 = offset of bone 0's record; record: matrix 0, parent 255,
        # tip dist, circle size/colour, tip size/colour, vertex count, offset x/y
        rec = [1, 0, 255, 0, 0, 0, 0, 0, len(self.verts), 0, 0]
        for x, y in self.verts:
            rec += [x, y]
        rec.append(len(self.faces))
        for colour, a, b, c in self.faces:
            rec += [colour, 3, a, b, c]
        return shorts(rec)


def hero(legs, body, arms, head, emblem, wide=1.0):
    """A ~200-unit figure standing on (0,0), 12 triangles."""
    def w(*pts):
        return [(x * wide, y) for x, y in pts]
    m = Mesh()
    m.mirror_poly(legs, *w((-16, 0), (-3, 0), (-3, 90), (-14, 90)))
    m.poly(body, *w((-14, 90), (14, 90), (17, 160), (-17, 160)))
    m.mirror_poly(arms, *w((-18, 160), (-11, 146), (-21, 96)))
    m.poly(head, *w((-8, 162), (8, 162), (9, 185), (0, 200), (-9, 185)))
    m.poly(emblem, *w((-6, 148), (6, 148), (0, 132)))
    return m.data()


HEROES = {
    "F": hero(rgb(20, 50, 170), rgb(40, 90, 230), rgb(40, 90, 230), rgb(235, 190, 150), rgb(255, 255, 255)),
    "H": hero(FLAME, FLAME, FLAME, FLAME, rgb(255, 230, 60)),
    "I": hero(rgb(100, 160, 235), rgb(150, 200, 255), rgb(150, 200, 255), rgb(240, 245, 255), rgb(255, 255, 255)),
    "T": hero(rgb(180, 85, 25), rgb(230, 125, 35), rgb(210, 105, 30), rgb(190, 95, 25), rgb(40, 70, 190), wide=1.35),
}

GREY, DARK, RED = rgb(150, 150, 160), rgb(70, 70, 80), rgb(230, 30, 30)
WHITE, GREEN = rgb(255, 255, 255), rgb(40, 200, 40)

SPRITES = {
    # score token: gold diamond, +-18 units
    "marvellogo": Mesh().poly(rgb(255, 215, 60), (0, 0), (0, 18), (-18, 0))
                        .poly(rgb(250, 235, 130), (0, 0), (18, 0), (0, 18))
                        .poly(rgb(200, 150, 30), (0, 0), (-18, 0), (0, -18))
                        .poly(rgb(230, 175, 40), (0, 0), (0, -18), (18, 0)),
    # walking robot, +-30 units
    "bot1": Mesh().mirror_poly(DARK, (-20, -30), (-8, -30), (-8, -8), (-18, -8))
                  .poly(GREY, (-22, -8), (22, -8), (20, 18), (-20, 18))
                  .poly(rgb(120, 120, 135), (-12, 18), (12, 18), (10, 30), (-10, 30))
                  .poly(RED, (2, 21), (11, 24), (2, 27)),
    # flying robot: saucer with dome and jets
    "bot2": Mesh().poly(GREY, (-30, 0), (-18, -10), (18, -10), (30, 0), (18, 8), (-18, 8))
                  .poly(rgb(120, 190, 240), (-12, 8), (12, 8), (6, 20), (-6, 20))
                  .poly(RED, (-3, 11), (3, 11), (0, 16))
                  .mirror_poly(rgb(255, 140, 0), (-12, -10), (-4, -10), (-8, -26)),
    # gun turret: base, dome, barrel pointing to +x
    "bot3": Mesh().poly(DARK, (-26, -30), (26, -30), (20, -12), (-20, -12))
                  .poly(GREY, (-20, -12), (20, -12), (14, 8), (0, 14), (-14, 8))
                  .poly(rgb(50, 50, 55), (6, 0), (30, 4), (30, 10), (6, 8))
                  .poly(RED, (-6, -2), (2, -2), (-2, 5)),
    # goal item: blue diamond badge with a white "4"
    "pickup4": Mesh().poly(rgb(40, 90, 230), (0, 18), (-18, 0), (0, -18), (18, 0))
                     .poly(WHITE, (3, -11), (7, -11), (7, 11), (3, 11))
                     .poly(WHITE, (-9, -3), (10, -3), (10, 1), (-9, 1))
                     .poly(WHITE, (-9, 1), (-5, 1), (5, 11), (1, 11)),
    # power cell: yellow battery with a bolt
    "powermax": Mesh().poly(rgb(250, 220, 40), (-10, -16), (10, -16), (10, 12), (-10, 12))
                      .poly(rgb(120, 110, 40), (-5, 12), (5, 12), (5, 17), (-5, 17))
                      .poly(rgb(200, 90, 0), (2, 9), (-5, -1), (1, -1))
                      .poly(rgb(200, 90, 0), (-1, 1), (5, 1), (-2, -11)),
    # health pack: red cross on white
    "health": Mesh().poly(WHITE, (-15, -15), (15, -15), (15, 15), (-15, 15))
                    .poly(RED, (-5, -12), (5, -12), (5, 12), (-5, 12))
                    .poly(RED, (-12, -5), (12, -5), (12, 5), (-12, 5)),
    # exit marker, screen-sized: 512 units per pixel, 24 px tall, pointing down
    "arrow": Mesh(512).poly(rgb(120, 240, 120), (-4, 12), (4, 12), (4, 0), (-4, 0))
                      .poly(GREEN, (-10, 0), (10, 0), (0, -12)),
    # switch: grey-green box with a lever, +-25 units
    "doom": Mesh().poly(rgb(100, 130, 100), (-25, -25), (25, -25), (25, 5), (-25, 5))
                  .poly(rgb(60, 80, 60), (-18, -18), (18, -18), (18, -2), (-18, -2))
                  .poly(rgb(80, 255, 80), (-12, -14), (-4, -14), (-8, -6))
                  .poly(rgb(190, 190, 190), (-3, 5), (3, 5), (12, 21), (7, 23))
                  .poly(RED, (6, 19), (14, 19), (14, 25), (6, 25)),
    # debris hazard: jagged rocks, 60 wide, 20 high
    "debris": Mesh().poly(rgb(120, 80, 50), (-30, -10), (-8, -10), (-20, 6))
                    .poly(rgb(110, 110, 110), (-14, -10), (12, -10), (-2, 10))
                    .poly(rgb(150, 100, 60), (6, -10), (30, -10), (20, 4))
                    .poly(rgb(80, 80, 80), (-24, -10), (-10, -10), (-16, 0))
                    .poly(rgb(100, 70, 45), (14, -10), (24, -10), (18, 8)),
}

# ------------------------------------------------------------- cutscenes
#             file number s: 1  2  3  4  5  6  7  8  9 10 11 12 13
LEVEL_HERO = [None, 2, 1, 0, 2, 1, 3, 0, 1, 3, 0, 1, 3, 2]  # 0 F, 1 H, 2 I, 3 T
VILLAIN = 4


def script(portrait, text):
    return bytes([0, portrait, 2, text >> 8, text & 255, 5])


def cutscenes():
    out = []
    for s in range(1, 14):
        out += [("cut%02di" % s, script(LEVEL_HERO[s], 90 + s)),
                ("cut%02ds" % s, script(LEVEL_HERO[s], 110 + s)),
                ("cut%02df" % s, script(VILLAIN, 130))]
    return out + [("cutwon", script(0, 150)), ("cutlost", script(VILLAIN, 151))]


# ------------------------------------------------------------ animations
def idle_animation():
    bob = [(0, 0), (0, 160), (0, 0), (0, -160)]
    data = [len(bob), 1]
    for _ in bob:
        data += [1024, 0, 0, 1024]  # identity matrix of the single bone
    for x, y in bob:
        data += [x, y]
    return shorts(data)


# ---------------------------------------------------------------- levels
START, ZOOM, SKY_R, SKY_G, SKY_B = 0, 1, 3, 4, 5
TOKEN, WALKER, FLYER, TURRET, GOAL, POWER, HEALTH, DEBRIS = range(10, 18)
COUNTER, TIMER, HINT, QUAKE, EXIT, SWITCH = 18, 19, 20, 21, 30, 32
MAX_BLOCK = 300   # blocks are culled by their origin, so keep them small
THICK = 25        # platform thickness

THEMES = [  # sky, ground, ground top, platform, platform top, wall, building, window
    ((16, 24, 56), (70, 60, 55), (120, 110, 90), (90, 90, 110), (170, 170, 200), (60, 60, 75), (28, 36, 70), (90, 90, 40)),
    ((40, 16, 24), (80, 55, 40), (140, 100, 60), (110, 80, 60), (190, 150, 110), (70, 50, 45), (60, 26, 36), (100, 70, 30)),
    ((8, 32, 32), (50, 70, 60), (90, 130, 90), (70, 100, 90), (140, 190, 160), (45, 60, 55), (18, 50, 50), (60, 100, 60)),
    ((24, 16, 48), (65, 65, 70), (120, 120, 130), (100, 80, 120), (180, 150, 210), (55, 50, 70), (40, 30, 70), (110, 90, 40)),
]


class Level:
    def __init__(self, s, width, wall_top, theme):
        self.s, self.width, self.hero = s, width, LEVEL_HERO[s]
        self.t = [rgb(*c) for c in THEMES[theme][1:]]
        self.bg, self.fg, self.entries, self.hitboxes, self.plats = [], [], [], [], []
        self.records, self.spritedata = {}, []
        sky = THEMES[theme][0]
        self.add(START, 120 if width > 1000 else width // 2, 10, self.hero)
        self.add(ZOOM, 0, 0, 100, 1)
        for kind, value in zip((SKY_R, SKY_G, SKY_B), sky):
            self.add(kind, 0, 0, value)
        self.solid(-60, -100, 0, wall_top, self.t[4], self.t[4])
        self.solid(width, -100, width + 60, wall_top, self.t[4], self.t[4])

    def add(self, kind, x, y, d0=0, d1=0, d2=0):
        self.entries.append((kind, x, y, d0, d1, d2))

    def block(self, layer, x, y, w, h, shapes):
        """Store a block record (shared when identical) and place it at origin x, y."""
        rec = [len(shapes), 0, -h, w, 0] + [v for shape in shapes for v in shape]
        key = tuple(rec)
        if key not in self.records:
            self.records[key] = len(self.spritedata)
            self.spritedata += rec
        layer.append((4 * self.records[key], x, y))

    def solid(self, x1, y1, x2, y2, colour, top, platform=False):
        """A hitbox, drawn as blocks of at most MAX_BLOCK x MAX_BLOCK units."""
        self.hitboxes.append((x1, y1, x2, y2))
        ncols = -(-(x2 - x1) // MAX_BLOCK)
        nrows = -(-(y2 - y1) // MAX_BLOCK)
        for i in range(ncols):
            bx1, bx2 = x1 + (x2 - x1) * i // ncols, x1 + (x2 - x1) * (i + 1) // ncols
            for j in range(nrows):
                by2, by1 = y2 - (y2 - y1) * j // nrows, y2 - (y2 - y1) * (j + 1) // nrows
                w, h = bx2 - bx1, by2 - by1
                # overdraw interior edges a little so rounding leaves no seams
                shapes = [(1, 0, 0, colour, w + 4 * (i < ncols - 1), h + 4 * (j < nrows - 1))]
                if j == 0 and platform:
                    shapes += [(0, 0, 0, self.t[0], w, h), (9, 0, 0, top, w, 0)]
                elif j == 0:
                    shapes.append((1, 0, 0, top, w, min(6, h)))
                self.block(self.bg, bx1, by2, w, h, shapes)

    def floor(self, x1, x2):
        self.solid(x1, -100, x2, 0, self.t[0], self.t[1])

    def platform(self, x1, x2, top):
        self.plats.append((x1, x2, top))
        self.solid(x1, top - THICK, x2, top, self.t[2], self.t[3], platform=True)

    def building(self, x, w, h):
        shapes = [(11, 0, 0, self.t[5], w, h, 40)]
        for wy in range(20, h - 20, 50):
            for wx in range(16, w - 20, 36):
                shapes.append((1, wx, -wy, self.t[6], 14, 20))
        self.block(self.bg, x, h, w, h, shapes)

    def rock(self, x):
        """A small foreground boulder resting on the floor."""
        self.block(self.fg, x, 14, 50, 28, [(7, 0, 0, self.t[4], 50, 28), (6, 0, 0, self.t[0], 50, 28)])

    # objects: y is the surface they stand on
    def walker(self, x, surf, patrol=120): self.add(WALKER, x, surf + 30, patrol)
    def turret(self, x, surf): self.add(TURRET, x, surf + 30)
    def flyer(self, x, y): self.add(FLYER, x, y)
    def pickup(self, kind, x, surf=0): self.add(kind, x, surf + 40)
    def debris(self, x, surf=0): self.add(DEBRIS, x, surf + 10)
    def exit(self, x, surf=0, closed=0): self.add(EXIT, x, surf + 60, closed)
    def switch(self, x, surf): self.add(SWITCH, x, surf + 30)
    def counter(self, count): self.add(COUNTER, 100, 100, count, 2, 78)

    def on(self, i):
        """Centre x and top of platform i, for placing things on it."""
        x1, x2, top = self.plats[i]
        return (x1 + x2) // 2, top

    def flat(self, plats, buildings=(), rocks=()):
        """Standard side-scrolling level: floor, decorations, platforms."""
        for x, w, h in buildings:
            self.building(x, w, h)
        self.floor(0, self.width)
        for p in plats:
            self.platform(*p)
        for x in rocks:
            self.rock(x)

    def lev(self):
        head = [len(self.bg), len(self.fg), len(self.entries), len(self.hitboxes), 24]
        body = [v for blk in self.bg + self.fg for v in blk]
        body += [v for e in self.entries for v in e] + [v for hb in self.hitboxes for v in hb]
        return shorts(head + body)


def build_levels():
    L = {}

    # s1, hero I: the first level played. Easy: two walkers, two debris, open exit.
    v = L[1] = Level(1, 2600, 1000, 0)
    v.flat([(700, 900, 240), (1250, 1450, 150), (1750, 2000, 250)],
           buildings=[(300, 160, 280), (1050, 140, 220), (2150, 180, 260)], rocks=[40, 1550, 2440])
    v.add(HINT, 220, 100, 190)
    v.add(QUAKE, 600, 100, 40)
    v.walker(1050, 0)
    v.walker(2150, 0)
    v.debris(1600)
    v.debris(2350)
    v.pickup(TOKEN, *v.on(0))
    v.pickup(HEALTH, *v.on(1))
    v.exit(2500)

    # s2, hero H: a pit in the floor, walkers and a flyer, open exit.
    v = L[2] = Level(2, 2700, 1000, 1)
    for x, w, h in [(200, 150, 260), (1500, 160, 240), (2250, 140, 280)]:
        v.building(x, w, h)
    v.floor(0, 1100)
    v.floor(1350, 2700)          # 1100..1350 is a bottomless pit
    for p in [(400, 600, 240), (1700, 1900, 160), (2100, 2350, 250)]:
        v.platform(*p)
    v.rock(950)
    v.walker(800, 0, 150)
    v.walker(2000, 0)
    v.flyer(1500, 220)
    v.pickup(TOKEN, *v.on(0))
    v.pickup(POWER, *v.on(2))
    v.exit(2600)

    # s3, hero F: collect 5 goal items (7 placed), no exit.
    v = L[3] = Level(3, 2800, 1000, 2)
    v.flat([(400, 650, 240), (1000, 1200, 150), (1500, 1750, 250), (2000, 2250, 220)],
           buildings=[(700, 180, 260), (2350, 150, 240)], rocks=[1300, 2700])
    v.counter(5)
    for x in (300, 850, 1900):
        v.pickup(GOAL, x)
    for i in range(4):
        v.pickup(GOAL, *v.on(i))
    v.walker(750, 0)
    v.walker(1350, 0)
    v.walker(2450, 0)
    v.pickup(TOKEN, 950)
    v.pickup(HEALTH, 2650)

    # s4, hero I: two hints, a switch on a platform opens the exit, turrets.
    v = L[4] = Level(4, 2600, 1000, 3)
    v.flat([(600, 850, 240), (1100, 1300, 160), (1500, 1750, 250), (1950, 2150, 200)],
           buildings=[(250, 160, 260), (1800, 120, 220)], rocks=[950, 2300])
    v.add(HINT, 220, 100, 191)
    v.add(HINT, 450, 100, 192)
    v.switch(*v.on(2))
    v.turret(1000, 0)
    v.turret(*v.on(3))
    v.pickup(POWER, *v.on(0))
    v.pickup(TOKEN, *v.on(1))
    v.exit(2480, closed=1)

    # s5, hero H: a narrow tower to fly up, exit at the top.
    v = L[5] = Level(5, 600, 2300, 0)
    v.floor(0, 600)
    for i, top in enumerate((300, 600, 900, 1200, 1500)):
        v.platform(*((0, 250) if i % 2 == 0 else (350, 600)), top)
    v.platform(200, 600, 1800)
    v.solid(0, 2200, 600, 2260, v.t[4], v.t[4])      # ceiling
    v.rock(480)
    v.flyer(300, 450)
    v.flyer(150, 1100)
    v.flyer(450, 1650)
    v.pickup(TOKEN, *v.on(1))
    v.pickup(POWER, *v.on(2))
    v.pickup(HEALTH, *v.on(4))
    v.exit(480, 1800)

    # s6, hero T: 90 second timer, walkers and a turret, exit.
    v = L[6] = Level(6, 2800, 1000, 1)
    v.flat([(500, 750, 240), (1000, 1200, 150), (1450, 1700, 250), (2000, 2200, 180)],
           buildings=[(250, 150, 280), (2350, 170, 250)], rocks=[1300, 2650])
    v.add(TIMER, 100, 100, 90)
    v.walker(870, 0)
    v.walker(1850, 0)
    v.turret(*v.on(2))
    v.pickup(POWER, *v.on(0))
    v.pickup(TOKEN, *v.on(1))
    v.pickup(HEALTH, *v.on(3))
    v.exit(2700)

    # s7, hero F: climb platforms alternating right/left in 180-unit steps.
    v = L[7] = Level(7, 760, 1900, 2)
    v.floor(0, 760)
    for i in range(8):
        v.platform(*((460, 760) if i % 2 == 0 else (0, 300)), 180 * (i + 1))
    v.rock(600)
    v.walker(*v.on(2), 100)
    v.walker(*v.on(5), 100)
    v.pickup(TOKEN, *v.on(1))
    v.pickup(POWER, *v.on(3))
    v.pickup(HEALTH, *v.on(4))
    v.exit(*v.on(7))

    # s8, hero H: 120 second timer, hint, collect 6 goal items (8 placed), flyers.
    v = L[8] = Level(8, 3000, 1000, 3)
    v.flat([(400, 650, 240), (900, 1100, 160), (1400, 1650, 250), (1900, 2150, 200), (2400, 2650, 240)],
           buildings=[(700, 150, 260), (2200, 160, 240)], rocks=[1200, 2900])
    v.add(TIMER, 100, 100, 120)
    v.add(HINT, 220, 100, 193)
    v.counter(6)
    for x in (300, 1250, 2300):
        v.pickup(GOAL, x)
    for i in range(5):
        v.pickup(GOAL, *v.on(i))
    v.flyer(800, 220)
    v.flyer(1800, 230)
    v.flyer(2800, 200)
    v.pickup(POWER, 1750)
    v.pickup(HEALTH, 2850)

    # s9, hero T: walkers, turrets and debris, exit.
    v = L[9] = Level(9, 2850, 1000, 0)
    v.flat([(500, 750, 240), (1050, 1250, 150), (1550, 1800, 250), (2100, 2350, 200)],
           buildings=[(200, 180, 260), (1300, 140, 220)], rocks=[2200])
    v.walker(900, 0)
    v.walker(1950, 0)
    v.turret(*v.on(2))
    v.turret(2600, 0)
    v.debris(1400)
    v.debris(2470)
    v.pickup(TOKEN, *v.on(1))
    v.pickup(HEALTH, *v.on(3))
    v.exit(2750)

    # s10, hero F: a switch opens the exit, debris, walkers.
    v = L[10] = Level(10, 2800, 1000, 1)
    v.flat([(450, 700, 220), (950, 1150, 150), (1400, 1650, 250), (1900, 2100, 170), (2300, 2550, 250)],
           buildings=[(150, 160, 270), (2600, 120, 220)], rocks=[1250])
    v.switch(*v.on(2))
    v.debris(850)
    v.debris(1800)
    v.debris(2200)
    v.walker(1275, 0, 100)
    v.walker(2425, 0)
    v.pickup(TOKEN, *v.on(1))
    v.pickup(POWER, *v.on(3))
    v.exit(2700, closed=1)

    # s11, hero H: collect 5 goal items (7 placed), walkers and a flyer.
    v = L[11] = Level(11, 2700, 1000, 2)
    v.flat([(400, 650, 240), (950, 1150, 160), (1450, 1700, 250), (2000, 2250, 200)],
           buildings=[(700, 160, 250), (2300, 150, 270)], rocks=[1350, 2650])
    v.counter(5)
    for x in (300, 1300, 2500):
        v.pickup(GOAL, x)
    for i in range(4):
        v.pickup(GOAL, *v.on(i))
    v.walker(800, 0)
    v.walker(1850, 0)
    v.flyer(1300, 230)
    v.pickup(TOKEN, 2350)
    v.pickup(HEALTH, 2600)

    # s12, hero T: the last level. Walkers, turrets, flyers, switch + exit, 150 s.
    v = L[12] = Level(12, 3000, 1000, 3)
    v.flat([(450, 700, 240), (950, 1150, 150), (1400, 1650, 250), (1900, 2100, 170), (2350, 2600, 250)],
           buildings=[(150, 170, 270), (2650, 130, 230)], rocks=[1750])
    v.add(TIMER, 100, 100, 150)
    v.walker(825, 0, 100)
    v.walker(1275, 0, 100)
    v.walker(2225, 0, 100)
    v.turret(*v.on(2))
    v.turret(2750, 0)
    v.flyer(1275, 250)
    v.flyer(2000, 400)
    v.switch(*v.on(4))
    v.pickup(TOKEN, *v.on(0))
    v.pickup(HEALTH, *v.on(1))
    v.pickup(POWER, *v.on(3))
    v.exit(2900, closed=1)

    # s13, hero I: turrets and flyers, exit.
    v = L[13] = Level(13, 2700, 1000, 0)
    v.flat([(450, 700, 240), (1000, 1200, 160), (1500, 1750, 250), (2050, 2300, 200)],
           buildings=[(150, 160, 260), (1250, 170, 240)], rocks=[800, 2400])
    v.turret(*v.on(1))
    v.turret(1900, 0)
    v.turret(*v.on(3))
    v.flyer(750, 250)
    v.flyer(1400, 230)
    v.flyer(2450, 220)
    v.pickup(TOKEN, *v.on(0))
    v.pickup(HEALTH, *v.on(2))
    v.pickup(POWER, 1300)
    v.exit(2600)
    return L


def check_level(v):
    """Sanity rules for the layouts: nothing spawns inside a wall or floor."""
    def inside(x, y, margin=0):
        return any(x1 + margin < x < x2 - margin and y1 + margin < y < y2 - margin
                   for x1, y1, x2, y2 in v.hitboxes)
    for x1, y1, x2, y2 in v.hitboxes:
        assert x1 < x2 and y1 < y2
    for kind, x, y, *_ in v.entries:
        if kind in (START, *range(10, 18), EXIT, SWITCH):
            assert not inside(x, y), (v.s, kind, x, y)
            assert 0 < x < v.width, (v.s, kind, x)
    kinds = [e[0] for e in v.entries]
    goal = [e for e in v.entries if e[0] == COUNTER]
    if goal:
        need = goal[0][3] + goal[0][3] // 5   # count on HARD
        assert kinds.count(GOAL) >= need and EXIT not in kinds, v.s
    else:
        assert kinds.count(EXIT) == 1, v.s
    if any(e[0] == EXIT and e[3] == 1 for e in v.entries):
        assert SWITCH in kinds, v.s
    if v.s not in (5, 7):   # side-scrolling levels: platforms can be jumped onto
        for x1, x2, top in v.plats:
            assert 120 <= top <= 260, (v.s, x1, top)


# ---------------------------------------------------------------- images
def write_png(name, w, h, pixel):
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
    (RES / name).write_bytes(png)


def two_tone(top, bottom, split):
    return lambda x, y: top if y < split else bottom


def hud_bar(x, y):
    """EB2.png: five 47x11 frames, bar colours power, F, H, I, T."""
    fill = [(250, 220, 40), (40, 90, 230), (240, 70, 20), (150, 200, 255), (240, 140, 30)][y // 11]
    fx, fy = x, y % 11
    if fx in (0, 46) or fy in (0, 10):
        return (0, 0, 0)
    if fx in (1, 45) or fy == 1:
        return (40, 40, 60)
    return fill


FACES = [(40, 90, 230), (240, 80, 20), (150, 200, 255), (230, 125, 35),
         (60, 110, 60), (150, 60, 160), (200, 200, 60), (120, 120, 130)]

# ---------------------------------------------------------------- sounds
SOUNDS = ["beep", "bonusdown", "bonusup", "enemy_laser", "hit", "pickup", "special", "whoosh"]


def write_wav(name):
    with wave.open(str(RES / name), "wb") as f:
        f.setnchannels(1)
        f.setsampwidth(1)
        f.setframerate(8000)
        f.writeframes(b"\x80" * 800)   # 0.1 s of unsigned 8-bit silence


def write_midi(name):
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"   # tempo 500000 us per quarter
             b"\x00\xc0\x00"                   # program change: piano
             b"\x00\x90\x3c\x00"               # note on, velocity 0 (silent)
             b"\x83\x00\x80\x3c\x00"           # 384 ticks (one bar) later, note off
             b"\x00\xff\x2f\x00")              # end of track
    (RES / name).write_bytes(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
                             + b"MTrk" + struct.pack(">I", len(track)) + track)


# ------------------------------------------------------------ self-check
SHAPE_ARGS = {0: 2, 1: 2, 2: 3, 3: 3, 4: 1, 5: 1, 6: 2, 7: 2, 8: 2, 9: 2, 10: 3, 11: 3}


def read_entry(catalog, name):
    """Walk the catalog the way GameView.openResource does."""
    data, want = (RES / catalog).read_bytes(), entry_hash(name)
    pos = 8
    while pos < len(data):
        h, n = struct.unpack_from(">ii", data, pos)
        if h == want:
            return data[pos + 8:pos + 8 + n]
        pos += 8 + n
    raise KeyError("%s not in %s" % (name, catalog))


def as_shorts(b):
    return struct.unpack(">%dh" % (len(b) // 2), b)


def self_check(levels):
    names = list(HEROES) + list(SPRITES) + [n for n, _ in cutscenes()]
    assert len({entry_hash(n) for n in names}) == len(names), "hash collision"
    for n in names:
        read_entry("Xmen.cat", n)
    for code in "FHIT":
        a = as_shorts(read_entry("Xmen%s.cat" % code, code + "_00"))
        assert len(a) == 2 + a[0] * 2 + a[0] * a[1] * 4
    for name in list(HEROES) + list(SPRITES):
        d = as_shorts(read_entry("Xmen.cat", name))
        n = d[8]
        faces = d[11 + 2 * n:]
        assert len(faces) == 1 + 5 * faces[0] and all(0 <= i < n for k in range(faces[0]) for i in faces[3 + 5 * k:6 + 5 * k])
    for s in range(1, 14):
        lev = as_shorts(read_entry("XmenLvl.cat", "lev_%02d" % s))
        ent = as_shorts(read_entry("XmenLvl.cat", "ent_%02d" % s))
        starts, p = set(), 0
        while p < len(ent):           # walk the block records
            starts.add(p)
            count, p = ent[p], p + 5
            for _ in range(count):
                p += 4 + SHAPE_ARGS[ent[p]]
        assert p == len(ent)
        b, f, e, h, size = lev[:5]
        assert size == 24 and len(lev) == 5 + 3 * (b + f) + 6 * e + 4 * h
        for i in range(b + f):
            ptr, x, y = lev[5 + 3 * i:8 + 3 * i]
            assert ptr % 4 == 0 and ptr // 4 in starts, (s, i, ptr)
            box = ent[ptr // 4 + 1:ptr // 4 + 5]
            assert box[2] - box[0] <= MAX_BLOCK and box[3] - box[1] <= MAX_BLOCK
        assert lev == as_shorts(levels[s].lev())


# ------------------------------------------------------------------ main
def main():
    RES.mkdir(parents=True, exist_ok=True)
    main_cat = [(k, v) for k, v in HEROES.items()] + [(k, m.data()) for k, m in SPRITES.items()]
    write_catalog("Xmen.cat", main_cat + cutscenes())
    for code in "FHIT":
        write_catalog("Xmen%s.cat" % code, [(code + "_00", idle_animation())])

    levels = build_levels()
    lvl = []
    for s, v in sorted(levels.items()):
        check_level(v)
        lvl += [("lev_%02d" % s, v.lev()), ("ent_%02d" % s, shorts(v.spritedata))]
    write_catalog("XmenLvl.cat", lvl)

    for name, colour in [("mformalogo", (90, 90, 110)), ("actlogo", (110, 90, 80)),
                         ("marvellogo", (120, 50, 50)), ("foxlogo", (70, 90, 70))]:
        write_png(name + "_120.png", 120, 40, two_tone(colour, tuple(c * 3 // 4 for c in colour), 20))
    write_png("fflogo_120.png", 120, 24, two_tone((40, 60, 140), (30, 40, 100), 12))
    write_png("splash_120.png", 60, 60, two_tone((30, 40, 90), (20, 25, 60), 30))
    write_png("4.png", 24, 24, lambda x, y: (250, 220, 40))
    write_png("cutfaces.png", 88, 54, lambda x, y: FACES[(y // 27) * 4 + x // 22])
    write_png("EB2.png", 47, 55, hud_bar)

    for name in SOUNDS:
        write_wav(name + ".wav")
    write_midi("title_tune.mid")

    self_check(levels)
    print("wrote data to %s; self-check passed" % RES.relative_to(ROOT))


if __name__ == "__main__":
    main()
