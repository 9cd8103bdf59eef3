#!/usr/bin/env python3
"""Makes the tiny STAND-IN media files (generated, never fetched) that server.py serves for the media hosts: for every
media URL in stubs/data/*.json a file at stubs/out/media/<host>/<path> (audio-only MP4 of silent MP3 frames, .srt/.vtt,
subtitle zips, soundtrack zips of MP3s with ID3 tags, PNG posters). Python 3 standard library only.
"""
import importlib.util, json, os, re, struct, sys, zipfile, zlib
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.dont_write_bytecode = True
spec = importlib.util.spec_from_file_location("standin", os.path.join(HERE, "server.py"))
srv = importlib.util.module_from_spec(spec)
spec.loader.exec_module(srv)
MEDIA = srv.MEDIA

FRAME = b"\xff\xfb\x90\xc4" + b"\x00" * 413          # MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono, silent


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def color(name):
    d = zlib.crc32(name.encode())
    return (d & 0xFF, (d >> 8) & 0xFF, (d >> 16) & 0xFF)


def mp3(title, artist, album, n=8):
    def ss(v):                                      # ID3v2.4 synchsafe integer
        return bytes([(v >> 21) & 127, (v >> 14) & 127, (v >> 7) & 127, v & 127])

    def frame(fid, data):
        return fid + ss(len(data)) + b"\x00\x00" + data
    tags = b"".join(frame(k, b"\x03" + v.encode()) for k, v in ((b"TIT2", title), (b"TPE1", artist), (b"TALB", album)))
    tags += frame(b"APIC", b"\x00image/png\x00\x03\x00" + png(8, 8, color(album)))
    return b"ID3\x04\x00\x00" + ss(len(tags)) + tags + FRAME * n


def mp4(n=12):
    def box(t, *parts):
        d = b"".join(parts)
        return struct.pack(">I", 8 + len(d)) + t + d

    def full(t, flags, *parts):
        return box(t, struct.pack(">I", flags), *parts)

    def desc(tag, d):
        return bytes([tag, len(d)]) + d
    dur = n * 1152
    ms = dur * 1000 // 44100
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    esds = full(b"esds", 0, desc(3, struct.pack(">HB", 1, 0) + desc(4, struct.pack(">BB", 0x6B, 0x15) + b"\x00\x10\x00"
                                                                      + struct.pack(">II", 128000, 128000)) + desc(6, b"\x02")))
    mp4a = box(b"mp4a", b"\x00" * 6, struct.pack(">HII", 1, 0, 0), struct.pack(">HHHHI", 1, 16, 0, 0, 44100 << 16), esds)

    def moov(offset):
        stbl = box(b"stbl", full(b"stsd", 0, struct.pack(">I", 1), mp4a), full(b"stts", 0, struct.pack(">III", 1, n, 1152)),
                   full(b"stsc", 0, struct.pack(">IIII", 1, 1, n, 1)), full(b"stsz", 0, struct.pack(">II", len(FRAME), n)),
                   full(b"stco", 0, struct.pack(">II", 1, offset)))
        minf = box(b"minf", full(b"smhd", 0, b"\x00" * 4), box(b"dinf", full(b"dref", 0, struct.pack(">I", 1), full(b"url ", 1))), stbl)
        mdia = box(b"mdia", full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, 44100, dur, 0x55C4, 0)),
                   full(b"hdlr", 0, b"\x00" * 4, b"soun", b"\x00" * 12, b"SoundHandler\x00"), minf)
        tkhd = full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, ms), b"\x00" * 8, struct.pack(">hhhH", 0, 0, 0x100, 0), matrix, b"\x00" * 8)
        mvhd = full(b"mvhd", 0, struct.pack(">IIII", 0, 0, 1000, ms), struct.pack(">IH", 0x10000, 0x100), b"\x00" * 10,
                    matrix, b"\x00" * 24, struct.pack(">I", 2))
        return box(b"moov", mvhd, box(b"trak", tkhd, mdia))
    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 512), b"isommp41")
    offset = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(offset) + box(b"mdat", FRAME * n)


def subs(ep, lang, vtt=False):
    lines = ["Hello, this is episode %d." % ep, "See you next time."] if lang == "en" else \
            ["سلام، این قسمت %d است." % ep, "تا قسمت بعد خداحافظ."]
    cue = "%s00:00:0%d%s000 --> 00:00:0%d%s500\n%s\n\n"
    sep = "." if vtt else ","
    return ("WEBVTT\n\n" if vtt else "") + "".join(
        cue % ("" if vtt else "%d\n" % (i + 1), 2 * i + 1, sep, 2 * i + 2, sep, t) for i, t in enumerate(lines))


def ep_of(name):
    m = re.search(r"(?i)E(\d+)", name)
    return int(m.group(1)) if m else 1


def target(url):
    u = urlsplit(url)
    host = u.hostname[4:] if u.hostname.startswith("www.") else u.hostname
    path = unquote(u.path)
    m = re.fullmatch(r"/info/(\d+)/(.+)", path)
    if host == "rozup.ir" and m:                    # the app rewrites these to /download/<id>/<name>.srt (redirects here)
        path = f"/dl/{m.group(1)}/{m.group(2)}" + ("" if re.search(r"\.(srt|vtt|ass|zip|rar)$", m.group(2)) else ".srt")
    return os.path.join(MEDIA, host, path.lstrip("/"))


def write(url, data):
    fp = target(url)
    os.makedirs(os.path.dirname(fp), exist_ok=True)
    with open(fp, "wb") as f:
        f.write(data.encode() if isinstance(data, str) else data)


def urls(obj):
    if isinstance(obj, str):
        return [obj] if obj.startswith("http") and "{" not in obj else []
    items = obj.values() if isinstance(obj, dict) else obj if isinstance(obj, list) else []
    return [u for x in items for u in urls(x)]


def main():
    ost = {}
    for p in srv.POSTS:
        if "ost" in p:
            ost[p["ost"]["zip"]] = p
        for _, rows in srv.link_sections(p):
            for _, links in rows:
                for u, _ in links:
                    ost.setdefault(u, None)
    every = set(ost) | set(urls(srv.DATA)) | set(urls(srv.CDATA))
    video = mp4(240)                                # ~6.3 s, so the subtitle cues (1-4.5 s) fall inside
    for u in sorted(every):
        name = unquote(urlsplit(u).path).rsplit("/", 1)[-1]
        low = name.lower()
        if low.endswith((".mp4", ".mkv")):
            write(u, video)
        elif low.endswith(".png"):
            write(u, png(60, 90, color(name)))
        elif low.endswith(".vtt"):
            write(u, subs(ep_of(name), "en", vtt=True))
        elif low.endswith(".srt") or "rozup.ir/info/" in u:
            write(u, subs(ep_of(name), "en" if ".en." in low else "fa"))
        elif low.endswith(".mp3"):
            t = next(t for p in srv.POSTS if "ost" in p for t in p["ost"]["tracks"] if t[3] == u)
            write(u, mp3(t[2], t[1], t[0]))
        elif low.endswith(".zip") and ost.get(u):
            p = ost[u]
            fp = target(u)
            os.makedirs(os.path.dirname(fp), exist_ok=True)
            with zipfile.ZipFile(fp, "w", zipfile.ZIP_STORED) as z:
                for i, t in enumerate(p["ost"]["tracks"], 1):
                    z.writestr(f"{i:02d}. {t[1]} - {t[2]}.mp3", mp3(t[2], t[1], p["fa"] + " OST"))
                z.writestr("cover.png", png(16, 16, color(p["slug"])))
        elif low.endswith(".zip"):                      # subtitle pack, Persian in windows-1256 like many real packs
            m = re.search(r"(?i)E(\d+)-E?(\d+)", name)
            a, b = (int(m.group(1)), int(m.group(2))) if m else (1, 1)
            fp = target(u)
            os.makedirs(os.path.dirname(fp), exist_ok=True)
            with zipfile.ZipFile(fp, "w", zipfile.ZIP_DEFLATED) as z:
                for e in range(a, b + 1):
                    z.writestr(name[:-4].split(".E")[0] + f".E{e:02d}.srt", subs(e, "fa").replace("ی", "ي").replace("ک", "ك").encode("cp1256"))
        else:
            print("make-media: no file kind for", u, file=sys.stderr)


if __name__ == "__main__":
    main()
    print("make-media: files in", MEDIA)
