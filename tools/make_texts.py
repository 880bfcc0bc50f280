#!/usr/bin/env python3
# Builds the game's text resources: reads tools/texts/<lang>.txt ("INDEX TEXT" lines, UTF-8,
# '#' comments and blank lines skipped) and writes src/main/resources/<lang>_utf.txt holding
# 217 strings (index 0..216, missing ones empty), each as Java's DataOutputStream.writeUTF
# writes it: a 2-byte big-endian length, then modified UTF-8. FantasticFour.loadTextFile reads
# them back with readUTF. Fails on a malformed line, a duplicate index or one outside 0..216.
import os, struct, sys

COUNT = 217
LANGS = ("en", "fr", "de", "es")
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def write_utf(s):
    """Java modified UTF-8 with a length prefix, as DataOutputStream.writeUTF."""
    out = bytearray()
    units = s.encode("utf-16-be")  # chars above U+FFFF become surrogate pairs, as in Java
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:  # includes U+0000 as C0 80
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    if len(out) > 0xFFFF:
        raise ValueError("string too long for writeUTF: %r..." % s[:40])
    return struct.pack(">H", len(out)) + out


def read_texts(path):
    texts = {}
    with open(path, encoding="utf-8-sig") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            index, sep, text = line.partition(" ")
            if not sep or not index.isdigit():
                sys.exit("%s:%d: expected 'INDEX TEXT': %r" % (path, n, line))
            i = int(index)
            if not 0 <= i < COUNT:
                sys.exit("%s:%d: index %d outside 0..%d" % (path, n, i, COUNT - 1))
            if i in texts:
                sys.exit("%s:%d: duplicate index %d" % (path, n, i))
            texts[i] = text
    return texts


def main():
    for lang in LANGS:
        texts = read_texts(os.path.join(ROOT, "tools", "texts", lang + ".txt"))
        data = b"".join(write_utf(texts.get(i, "")) for i in range(COUNT))
        out = os.path.join(ROOT, "src", "main", "resources", lang + "_utf.txt")
        with open(out, "wb") as f:
            f.write(data)
        print("%s: %d texts, %d bytes" % (out, len(texts), len(data)))


if __name__ == "__main__":
    main()
