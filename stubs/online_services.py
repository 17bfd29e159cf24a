#!/usr/bin/env python3
"""Test stub of the outside services that the app calls at fixed HTTPS addresses (Python standard library only).

One TLS server answers by the request's Host header, looking up the folders it is given on every request:
  lrclib.net        GET /api/get?artist_name=&track_name=[&album_name=][&duration=] and
                    GET /api/search?q= (or track_name=, artist_name=, album_name=): lrclib's JSON from the files
                    "Artist - Title.lrc" in --lyrics; the tags [al:Album] and [length:m:ss] give album and duration,
                    timed lines are syncedLyrics and their text plainLyrics.
  itunes.apple.com  GET /search?term=[&limit=]: iTunes Search API JSON from the images "Artist - Title.jpg" (or .png)
                    in --covers, a sub folder naming the album; artworkUrl30/60/100 point at
                    GET /artwork/<image path>/<N>x<N>bb.jpg, which returns that image.
  updates.example   GET /<path>: the file at that path under --updates (the app reads app/latest.json).
Usage: online_services.py --cert PEM --key PEM --lyrics DIR --covers DIR --updates DIR [--address A] [--port P]
Prints "listening" once the port is bound (waiting up to 120 s while another server holds it).
"""
import argparse
import json
import mimetypes
import os
import re
import ssl
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

TIME_TAG = re.compile(r"\[\d+:\d+(?:[.:]\d+)?\]")
INFO_TAG = re.compile(r"^\[([A-Za-z]+):(.*)\]$")
IMAGE_TYPES = (".jpg", ".jpeg", ".png", ".webp")
ARTWORK = re.compile(r"^/artwork/(.+)/\d+x\d+bb\.\w+$")


def fold(text):
    return " ".join((text or "").casefold().split())


def split_name(file_name):
    """'Artist - Title.ext' -> (artist, title); None for other names."""
    artist, sep, title = os.path.splitext(file_name)[0].partition(" - ")
    return (artist.strip(), title.strip()) if sep and artist.strip() and title.strip() else None


def seconds(value):
    try:
        return sum(float(part) * 60 ** i for i, part in enumerate(reversed(value.split(":"))))
    except (AttributeError, ValueError):
        return None


def lyric_records(folder):
    for file_name in sorted(os.listdir(folder)):
        names = split_name(file_name)
        if not file_name.lower().endswith(".lrc") or not names:
            continue
        with open(os.path.join(folder, file_name), encoding="utf-8-sig") as handle:
            lines = [line.strip() for line in handle.read().splitlines()]
        tags = {m.group(1).lower(): m.group(2).strip() for m in map(INFO_TAG.match, lines) if m}
        synced = [line for line in lines if TIME_TAG.match(line)]
        texts = [TIME_TAG.sub("", line).strip() for line in synced] if synced else \
            [line for line in lines if not INFO_TAG.match(line)]
        plain = "\n".join(texts).strip()
        yield {
            "id": zlib.crc32(file_name.encode()),
            "name": names[1],
            "trackName": names[1],
            "artistName": names[0],
            "albumName": tags.get("al", ""),
            "duration": seconds(tags.get("length")),
            "instrumental": not plain,
            "plainLyrics": plain or None,
            "syncedLyrics": "\n".join(synced) if synced else None,
        }


def lrclib(path, query, folder):
    """Returns (status, JSON value) for an lrclib request."""
    if path == "/api/get":
        artist, title = query.get("artist_name"), query.get("track_name")
        if not artist or not title:
            return 400, {"code": 400, "name": "QueryParseError", "message": "artist_name and track_name are required"}
        album, duration = query.get("album_name"), seconds(query.get("duration"))
        for record in lyric_records(folder):
            if fold(record["artistName"]) != fold(artist) or fold(record["trackName"]) != fold(title):
                continue
            if album and record["albumName"] and fold(record["albumName"]) != fold(album):
                continue
            if duration is not None and record["duration"] is not None and abs(record["duration"] - duration) > 2:
                continue
            return 200, record
        return 404, {"code": 404, "name": "TrackNotFound", "message": "Failed to find specified track"}
    if path == "/api/search":
        fields = {"q": None, "track_name": "trackName", "artist_name": "artistName", "album_name": "albumName"}
        wanted = {key: fold(query[key]) for key in fields if query.get(key)}
        if "q" not in wanted and "track_name" not in wanted:
            return 400, {"code": 400, "name": "QueryParseError", "message": "q or track_name is required"}
        hits = []
        for record in lyric_records(folder):
            whole = fold(" ".join((record["artistName"], record["trackName"], record["albumName"])))
            if all(word in whole for word in wanted.get("q", "").split()) and all(
                    value in fold(record[fields[key]]) for key, value in wanted.items() if key != "q"):
                hits.append(record)
        return 200, hits[:20]
    return 404, {"code": 404, "name": "NotFound", "message": "No such endpoint"}


def itunes_search(query, folder):
    words = fold(query.get("term")).split()
    limit = min(int(query.get("limit") or 50), 200)
    results = []
    for root, _, files in sorted(os.walk(folder)):
        album = os.path.relpath(root, folder).split(os.sep)[0]
        for file_name in sorted(files):
            names = split_name(file_name)
            if not names or not file_name.lower().endswith(IMAGE_TYPES):
                continue
            artist, title = names
            collection = title + " - Single" if album == "." else album
            if not words or not all(word in fold(" ".join((artist, title, collection))) for word in words):
                continue
            art = "https://itunes.apple.com/artwork/" + quote(os.path.relpath(os.path.join(root, file_name), folder))
            results.append({
                "wrapperType": "track",
                "kind": "song",
                "trackId": zlib.crc32(file_name.encode()),
                "artistName": artist,
                "collectionName": collection,
                "trackName": title,
                "collectionCensoredName": collection,
                "trackCensoredName": title,
                "artworkUrl30": art + "/30x30bb.jpg",
                "artworkUrl60": art + "/60x60bb.jpg",
                "artworkUrl100": art + "/100x100bb.jpg",
            })
    return {"resultCount": len(results[:limit]), "results": results[:limit]}


def inside(folder, relative):
    """The file at relative under folder, or None if there is none (or it lies outside)."""
    base = os.path.realpath(folder)
    path = os.path.realpath(os.path.join(base, relative.lstrip("/")))
    return path if path.startswith(base + os.sep) and os.path.isfile(path) else None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    options = None

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0].lower()
        url = urlsplit(self.path)
        path = unquote(url.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        if host == "lrclib.net":
            self.send_json(*lrclib(path, query, self.options.lyrics))
        elif host == "itunes.apple.com" and path == "/search":
            self.send_json(200, itunes_search(query, self.options.covers))
        elif host == "itunes.apple.com" and ARTWORK.match(path):
            self.send_file(inside(self.options.covers, ARTWORK.match(path).group(1)))
        elif host == "updates.example":
            self.send_file(inside(self.options.updates, path))
        else:
            self.send_body(404, b"not found", "text/plain")

    def send_json(self, status, value):
        self.send_body(status, json.dumps(value, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def send_file(self, path):
        if path is None:
            self.send_body(404, b"not found", "text/plain")
            return
        with open(path, "rb") as handle:
            self.send_body(200, handle.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stub of lrclib.net, itunes.apple.com and updates.example")
    for name in ("--cert", "--key", "--lyrics", "--covers", "--updates"):
        parser.add_argument(name, required=True)
    parser.add_argument("--address", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    Handler.options = options = parser.parse_args()
    deadline = time.time() + 120
    while True:
        try:
            server = ThreadingHTTPServer((options.address, options.port), Handler)
            break
        except OSError:
            if time.time() > deadline:
                raise
            time.sleep(0.5)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(options.cert, options.key)
    context.set_alpn_protocols(["http/1.1"])
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("listening", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
