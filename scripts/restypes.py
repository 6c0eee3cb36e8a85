#!/usr/bin/env python3
"""Swaps two resource type ids of package 0x7f in everything aapt wrote.

Android 10's aapt insists that attr is type 1, while the given R.java files hold colors as type 1
and attrs as type 9. aapt gets public.xml with those two swapped (`public`), and this swaps them
back in the resource package and the generated R.java files (`apk`, `java`).
  restypes.py public IN OUT | apk FILE | java DIR
"""
import os, re, struct, sys, zipfile

A, B = 0x01, 0x09


def swap(v):
    if v >> 24 != 0x7f:
        return v
    t = (v >> 16) & 0xff
    t = B if t == A else A if t == B else t
    return (v & 0xff00ffff) | (t << 16)


def swap_type(buf, at):  # a type id byte
    buf[at] = swap(0x7f000000 | buf[at] << 16) >> 16 & 0xff


def chunks(buf, start, end):  # (offset, type, header size, size) of each chunk from start to end
    c = start
    while c < end:
        ctype, chs, csize = struct.unpack_from('<HHI', buf, c)
        yield c, ctype, chs, csize
        c += csize


REFS = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def value(buf, at):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[at + 3] in REFS:
        struct.pack_into('<I', buf, at + 4, swap(struct.unpack_from('<I', buf, at + 4)[0]))


def type_chunk(buf, at):
    hs, = struct.unpack_from('<H', buf, at + 2)
    swap_type(buf, at + 8)
    count, start = struct.unpack_from('<II', buf, at + 12)
    for i in range(count):
        off, = struct.unpack_from('<I', buf, at + hs + 4 * i)
        if off == 0xffffffff:
            continue
        e = at + start + off
        size, flags = struct.unpack_from('<HH', buf, e)
        if flags & 1:  # a bag: parent, count, then (name, value) pairs
            parent, n = struct.unpack_from('<II', buf, e + 8)
            struct.pack_into('<I', buf, e + 8, swap(parent))
            m = e + size
            for _ in range(n):
                struct.pack_into('<I', buf, m, swap(struct.unpack_from('<I', buf, m)[0]))
                value(buf, m + 4)
                m += 12
        else:
            value(buf, e + size)


def package(buf, at):
    hs, size = struct.unpack_from('<HI', buf, at + 2)
    type_strings, = struct.unpack_from('<I', buf, at + 268)
    pool = at + type_strings
    phs, = struct.unpack_from('<H', buf, pool + 2)
    flags, = struct.unpack_from('<I', buf, pool + 16)
    struct.pack_into('<I', buf, pool + 16, flags & ~1)  # no longer sorted
    oa, ob = pool + phs + 4 * (A - 1), pool + phs + 4 * (B - 1)
    a, b = struct.unpack_from('<I', buf, oa)[0], struct.unpack_from('<I', buf, ob)[0]
    struct.pack_into('<I', buf, oa, b)
    struct.pack_into('<I', buf, ob, a)
    for c, ctype, _, _ in chunks(buf, at + hs, at + size):
        if ctype == 0x0202:
            swap_type(buf, c + 8)
        elif ctype == 0x0201:
            type_chunk(buf, c)


def arsc(data):
    buf = bytearray(data)
    hs, = struct.unpack_from('<H', buf, 2)
    for c, ctype, _, _ in chunks(buf, hs, len(buf)):
        if ctype == 0x0200 and struct.unpack_from('<I', buf, c + 8)[0] == 0x7f:
            package(buf, c)
    return bytes(buf)


def xml(data):
    buf = bytearray(data)
    hs, = struct.unpack_from('<H', buf, 2)
    for c, ctype, chs, csize in chunks(buf, hs, len(buf)):
        if ctype == 0x0180:  # resource map
            for m in range(c + chs, c + csize, 4):
                struct.pack_into('<I', buf, m, swap(struct.unpack_from('<I', buf, m)[0]))
        elif ctype == 0x0102:  # start element: its attributes' typed values
            start, asize, count = struct.unpack_from('<HHH', buf, c + chs + 8)
            for i in range(count):
                value(buf, c + chs + start + i * asize + 12)
    return bytes(buf)


def apk(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(path + '.tmp', 'w') as z:
        for i, d in items:
            if i.filename == 'resources.arsc':
                d = arsc(d)
            elif i.filename.endswith('.xml') and d[:2] == b'\x03\x00':
                d = xml(d)
            z.writestr(i, d)
    os.replace(path + '.tmp', path)


def hexswap(text):
    return re.sub(r'0x7f[0-9a-fA-F]{6}', lambda m: '0x%08x' % swap(int(m.group(0), 16)), text)


if __name__ == '__main__':
    cmd = sys.argv[1]
    if cmd == 'public':
        text = open(sys.argv[2], encoding='utf-8').read()
        open(sys.argv[3], 'w', encoding='utf-8').write(hexswap(text))
    elif cmd == 'apk':
        apk(sys.argv[2])
    elif cmd == 'java':
        for root, _, names in os.walk(sys.argv[2]):
            for n in names:
                p = os.path.join(root, n)
                text = open(p, encoding='utf-8').read()
                open(p, 'w', encoding='utf-8').write(hexswap(text))
