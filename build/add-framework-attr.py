#!/usr/bin/env python3
"""Adds a boolean framework attribute that is newer than the API 29 framework aapt links against to
one compiled XML file inside the linked package: android:canTakeScreenshot="true" (API 30) in the
accessibility service's config, which the service's takeScreenshot needs.

Usage: add-framework-attr.py PACKAGE.ap_ res/xml/FILE.xml NAME RESOURCE_ID
"""
import struct
import sys
import zipfile

ANDROID_NS = "http://schemas.android.com/apk/res/android"


def read_pool(data, off):
    _, hsize, size, count, styles, flags, start, _ = struct.unpack_from("<HHIIIIII", data, off)
    utf8 = flags & 0x100
    strings = []
    for i in range(count):
        p = off + start + struct.unpack_from("<I", data, off + hsize + 4 * i)[0]
        if utf8:
            p += 2 if data[p] & 0x80 else 1
            n = data[p] if not data[p] & 0x80 else ((data[p] & 0x7F) << 8) | data[p + 1]
            p += 2 if data[p] & 0x80 else 1
            strings.append(data[p:p + n].decode("utf-8"))
        else:
            n = struct.unpack_from("<H", data, p)[0]
            strings.append(data[p + 2:p + 2 + 2 * n].decode("utf-16-le"))
    assert styles == 0
    return strings, utf8, size


def utf8_length(n):
    return bytes([n]) if n < 0x80 else bytes([0x80 | n >> 8, n & 0xFF])


def write_pool(strings, utf8):
    offsets, body = [], b""
    for s in strings:
        offsets.append(len(body))
        if utf8:
            raw = s.encode("utf-8")
            body += utf8_length(len(s)) + utf8_length(len(raw)) + raw + b"\0"
        else:
            body += struct.pack("<H", len(s)) + s.encode("utf-16-le") + b"\0\0"
    body += b"\0" * (-len(body) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack("<HHIIIIII", 1, 28, start + len(body), len(strings), 0,
                       0x100 if utf8 else 0, start, 0) + struct.pack(f"<{len(strings)}I", *offsets) + body


def patch(xml, name, res_id):
    strings, utf8, pool_size = read_pool(xml, 8)
    off = 8 + pool_size
    assert struct.unpack_from("<H", xml, off)[0] == 0x180
    map_size = struct.unpack_from("<I", xml, off + 4)[0]
    ids = list(struct.unpack_from(f"<{(map_size - 8) // 4}I", xml, off + 8))
    k = len(ids)  # strings mapped to attribute ids come first: the new name goes right after them
    strings.insert(k, name)
    ids.append(res_id)
    shift = lambda i: i + 1 if i != 0xFFFFFFFF and i >= k else i
    nodes, p, done = bytearray(), off + map_size, False
    while p < len(xml):
        ctype, hsize, size = struct.unpack_from("<HHI", xml, p)
        node = bytearray(xml[p:p + size])
        struct.pack_into("<I", node, 12, shift(struct.unpack_from("<I", node, 12)[0]))  # comment
        for w in (16, 20):  # namespace prefix and uri, or element namespace and name
            struct.pack_into("<I", node, w, shift(struct.unpack_from("<I", node, w)[0]))
        if ctype == 0x102:
            count = struct.unpack_from("<H", node, 28)[0]
            for a in range(count):
                q = 36 + 20 * a
                for w in (q, q + 4, q + 8):
                    struct.pack_into("<I", node, w, shift(struct.unpack_from("<I", node, w)[0]))
                if node[q + 15] == 0x03:
                    struct.pack_into("<I", node, q + 16, shift(struct.unpack_from("<I", node, q + 16)[0]))
            if not done:
                # The attributes are sorted by id, and this id is above those API 29 knows.
                ns = strings.index(ANDROID_NS)
                node[36 + 20 * count:36 + 20 * count] = struct.pack("<IIIHBBI", ns, k, 0xFFFFFFFF, 8, 0, 0x12, 0xFFFFFFFF)
                struct.pack_into("<H", node, 28, count + 1)
                struct.pack_into("<I", node, 4, len(node))
                done = True
        nodes += node
        p += size
    pool = write_pool(strings, utf8)
    rmap = struct.pack("<HHI", 0x180, 8, 8 + 4 * len(ids)) + struct.pack(f"<{len(ids)}I", *ids)
    body = pool + rmap + bytes(nodes)
    return struct.pack("<HHI", 3, 8, 8 + len(body)) + body


def main(apk, entry, name, res_id):
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, "w") as z:
        for info, data in items:
            z.writestr(info, patch(data, name, int(res_id, 0)) if info.filename == entry else data)


if __name__ == "__main__":
    main(*sys.argv[1:])
