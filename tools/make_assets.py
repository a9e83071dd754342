#!/usr/bin/env python3
"""Makes the app's placeholder art and tones: solid-shape PNG icons and photos, and short WAV tones.
Run from the project root; the files it writes are committed."""
import math, os, struct, wave, zlib

RES = "src/main/res/drawable"
PHOTOS = "src/main/assets/Gallery203028/gallery_976567_833090_203028"
TRACKS = "src/main/assets/Audio535668/playlist_976567_833090_535668"


def png(path, w, h, color, inside=lambda x, y: True):
    rows = b""
    for y in range(h):
        rows += b"\0" + b"".join(bytes(color) if inside(x, y) else b"\0\0\0\0" for x in range(w))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def tone(path, hz, seconds=1.0, rate=8000):
    with wave.open(path, "wb") as f:
        f.setnchannels(1); f.setsampwidth(1); f.setframerate(rate)
        f.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * hz * i / rate)) for i in range(int(rate * seconds))))


os.makedirs(RES, exist_ok=True); os.makedirs(PHOTOS, exist_ok=True); os.makedirs(TRACKS, exist_ok=True)
white = (255, 255, 255, 255)
png(f"{RES}/ic_repeat_black_24dp.png", 24, 24, white, lambda x, y: 3 <= x < 21 and 3 <= y < 21)
png(f"{RES}/ic_repeat_one_black_24dp.png", 24, 24, white, lambda x, y: (x - 11.5) ** 2 + (y - 11.5) ** 2 <= 81)
png(f"{RES}/ic_shuffle_black_24dp.png", 24, 24, white, lambda x, y: abs(x - 11.5) + abs(y - 11.5) <= 10)
png(f"{RES}/ic_share_black_24dp.png", 24, 24, white, lambda x, y: 3 <= x and abs(y - 11.5) <= (x - 3) * 0.55 and x < 21)
png(f"{PHOTOS}/red_square.png", 240, 240, (211, 47, 47, 255))
png(f"{PHOTOS}/green_wide.png", 320, 180, (56, 142, 60, 255))
png(f"{PHOTOS}/blue_tall.png", 180, 320, (25, 118, 210, 255))
png(f"{PHOTOS}/amber_square.png", 200, 200, (255, 160, 0, 255))
tone(f"{TRACKS}/morning_tone.wav", 440)
tone(f"{TRACKS}/evening_tone.wav", 330)
tone(f"{TRACKS}/night_tone.wav", 262)
