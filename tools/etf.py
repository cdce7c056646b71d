#!/usr/bin/env python3
"""Builds the script modules packed with the app (src/main/resources/*.etf): the layout of
ScriptInterpreter.parseModule, packed with the LZW code that Compression.decompress reads.
gameInit paints a line of text each frame (function 4); game_world and game_sprite only return."""
import os, struct

def jstr(s): n = len(s); return (bytes([n]) if n < 128 else bytes([0x80 | n >> 8, n & 255])) + s.encode('utf-16-be')
def cost(s): return 2 * len(s) + (1 if len(s) < 128 else 2)

def module(funcs, lits=(), stack=256):  # funcs: [(argc, locals, code)]; no exports, no imported atoms
    o = struct.pack('>Ihh4xhh', 0x45474C03, 0, 0, 0, stack) + b'\0\0' + struct.pack('>i', 0)
    if lits:
        o += b'ST' + struct.pack('>hh', len(lits), sum(map(cost, lits))) + b''.join(map(jstr, lits))
    body = b''.join(bytes([a]) + bytes(a) + struct.pack('>Hi', l, len(c)) + bytes(c) for a, l, c in funcs)
    return o + b'CT' + struct.pack('>hi', len(funcs), len(body)) + body + b'CB\0\0\0\0LB\0\0\0\0'

def lzw(data):  # 12-bit codes MSB first, new strings from 256 up to 4094, 0xfff ends
    table, codes, w = {bytes([i]): i for i in range(256)}, [], b''
    for b in data:
        if w + bytes([b]) in table:
            w += bytes([b])
            continue
        codes.append(table[w])
        if len(table) < 4095:
            table[w + bytes([b])] = len(table)
        w = bytes([b])
    codes += [table[w], 0xfff, 0]
    bits = ''.join(format(c, '012b') for c in codes)
    bits = bits[:len(bits) // 8 * 8]
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))

RET = (0, 0, [37])
# f4: canvas (import 258) into local 0; setColor(0xffffff) (259); drawString(literal 0, 10, 10, 20) (275)
PAINT = (0, 1, [0x27, 1, 2, 0, 1, 0x1c, 0, 0, 0, 0,
                0x1b, 0, 0, 0, 0, 0x33, 0, 0xff, 0xff, 0xff, 0x27, 1, 3, 2, 0,
                0x1b, 0, 0, 0, 0, 0x33, 0x80, 0, 0, 0, 0x35, 10, 0x35, 10, 0x35, 20, 0x27, 1, 0x13, 5, 0,
                37])
out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
for name, data in [('gameInit', module([RET] * 4 + [PAINT], ['Hello from gameInit'])),
                   ('game_world', module([RET])), ('game_sprite', module([RET]))]:
    with open(os.path.join(out, name + '.etf'), 'wb') as f:
        f.write(lzw(data))
