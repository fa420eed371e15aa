#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, for tests and the start command (not the real sites).

One HTTP server answers, under /HOST/…, for:
  news.example            a WordPress REST API: /posts (per_page, page, search, categories, _embed),
                          /posts/{id}, /categories (counts, orderby=count, hide_empty)
  directory.example       the companion plugin /wp-json/baymedia/v1/listings[/{id}], /listing-categories,
                          and the fallback the app parses: /listing-sitemap.xml and the rendered /listing/{slug}/ pages
  radio-station.example   /wp-json/rbe/v1/now-playing (schedule on the server clock) and /likes (GET, POST raises)
and serves what those hand out: /audio/{n}.wav (PCM WAV of the track's length, with Range) and /img/{name}.png.
Data comes from stubs/data/*.json. The app reaches it with -Dbaymedia.server=http://127.0.0.1:PORT.

usage: server.py [--port N] [--no-companion]   (port 0 picks a free one; the first line printed is "port N")
--no-companion: the companion plugin answers 404, so the app takes the sitemap path.
"""
import argparse, datetime as dt, json, math, os, re, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
load = lambda name: json.load(open(os.path.join(DATA, name), encoding='utf-8'))
NEWS, DIRECTORY, RADIO = load('news.json'), load('directory.json'), load('radio.json')
likes = {'count': RADIO['likes']}
lock = threading.Lock()


def png(rgb):
    row = b'\0' + bytes(rgb) * 16
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * 16)) + chunk(b'IEND', b''))


def wav(seconds, rate=8000):
    """16-bit mono PCM: a quiet 400 Hz square wave of the given length."""
    n = int(seconds * rate)
    period = struct.pack('<h', 3000) * 10 + struct.pack('<h', -3000) * 10
    data = (period * (n // 20 + 1))[:n * 2]
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(data)) + data)


def iso(t):
    return t.strftime('%Y-%m-%dT%H:%M:%S')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    companion = True

    def log_message(self, *args):
        pass

    # ─── plumbing ───
    def send(self, code, body, ctype='application/json; charset=utf-8', headers=()):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if 'json' in ctype else body).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def origin(self):
        return 'http://' + (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port)

    def do_GET(self):
        self.route('GET')

    def do_HEAD(self):
        self.route('GET')

    def do_POST(self):
        n = int(self.headers.get('Content-Length') or 0)
        if n:
            self.rfile.read(n)
        self.route('POST')

    def route(self, method):
        u = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        parts = u.path.strip('/').split('/', 1)
        host, path = parts[0], '/' + (parts[1] if len(parts) > 1 else '')
        try:
            if host == 'news.example':
                return self.news(path, q)
            if host == 'directory.example':
                return self.directory(path, q)
            if host == 'radio-station.example':
                return self.radio(method, path)
            if host == 'audio':
                return self.audio(path)
            if host == 'img':
                return self.send(200, png((0xE3, 0xEF, 0xF0)), 'image/png')
            self.send(404, {'code': 'rest_no_route'})
        except (ValueError, KeyError):
            self.send(400, {'code': 'rest_invalid_param'})

    @staticmethod
    def paged(items, q, default=10):
        per, page = int(q.get('per_page', default)), int(q.get('page', 1))
        pages = max(1, math.ceil(len(items) / per))
        return items[(page - 1) * per:page * per], page, pages, len(items)

    # ─── news.example: WordPress REST ───
    def post_json(self, p):
        cats = [c for c in NEWS['categories'] if c['id'] in p['categories']]
        img = self.origin() + '/img/post-%d.png' % p['id']
        content = '<p>%s</p><p>%s</p>' % (p['excerpt'], ' '.join([p['excerpt']] * 3))
        return {
            'id': p['id'], 'date': p['date'], 'date_gmt': p['date'], 'link': 'https://news.example/%d/' % p['id'],
            'title': {'rendered': p['title']}, 'excerpt': {'rendered': '<p>%s [&hellip;]</p>' % p['excerpt']},
            'content': {'rendered': content}, 'categories': p['categories'],
            '_embedded': {
                'author': [{'name': p['author']}],
                'wp:featuredmedia': [{'source_url': img, 'media_details': {'sizes': {'medium_large': {'source_url': img}}}}],
                'wp:term': [[dict(c, taxonomy='category') for c in cats], []],
            },
        }

    def news(self, path, q):
        posts = sorted(NEWS['posts'], key=lambda p: p['date'], reverse=True)
        if path == '/posts':
            if 'search' in q:
                words = q['search'].lower()
                posts = [p for p in posts if words in (p['title'] + ' ' + p['excerpt']).lower()]
            if 'categories' in q:
                ids = {int(i) for i in q['categories'].split(',')}
                posts = [p for p in posts if ids & set(p['categories'])]
            items, page, pages, total = self.paged(posts, q)
            if page > pages or page < 1:
                return self.send(400, {'code': 'rest_post_invalid_page_number'})
            return self.send(200, [self.post_json(p) for p in items],
                             headers=[('X-WP-Total', str(total)), ('X-WP-TotalPages', str(pages))])
        m = re.fullmatch(r'/posts/(\d+)', path)
        if m:
            p = next((p for p in posts if p['id'] == int(m.group(1))), None)
            return self.send(200, self.post_json(p)) if p else self.send(404, {'code': 'rest_post_invalid_id'})
        if path == '/categories':
            cats = [dict(c, count=sum(c['id'] in p['categories'] for p in posts)) for c in NEWS['categories']]
            if q.get('hide_empty') == 'true':
                cats = [c for c in cats if c['count'] > 0]
            if q.get('orderby') == 'count':
                cats.sort(key=lambda c: c['count'], reverse=q.get('order') == 'desc')
            items, _, pages, total = self.paged(cats, q)
            return self.send(200, items, headers=[('X-WP-Total', str(total)), ('X-WP-TotalPages', str(pages))])
        self.send(404, {'code': 'rest_no_route'})

    # ─── directory.example: companion plugin, sitemap and listing pages ───
    def link(self, l):
        return 'https://directory.example/listing/%s/' % l['slug']

    def listing_json(self, l):
        cats = [c for c in DIRECTORY['categories'] if c['id'] in l['categories']]
        return {
            'id': l['id'], 'title': l['title'], 'link': self.link(l), 'excerpt': l['excerpt'], 'content': '<p>%s</p>' % l['about'],
            'image': self.origin() + '/img/listing-%d.png' % l['id'], 'logo': '', 'tagline': l['tagline'],
            'address': l['address'], 'phone': l['phone'], 'email': l['email'], 'website': l['website'],
            'lat': l['lat'], 'lng': l['lng'], 'rating': l['rating'], 'reviews': l['reviews'], 'verified': l['verified'],
            'categories': [{'id': c['id'], 'name': c['name']} for c in cats], 'location': l['location'],
        }

    def directory(self, path, q):
        listings = DIRECTORY['listings']
        if path.startswith('/wp-json/baymedia/v1/'):
            if not self.companion:
                return self.send(404, {'code': 'rest_no_route'})
            sub = path[len('/wp-json/baymedia/v1'):]
            if sub == '/listings':
                if q.get('search'):
                    s = q['search'].lower()
                    listings = [l for l in listings if s in (l['title'] + ' ' + l['excerpt'] + ' ' + l['address']).lower()]
                if q.get('category'):
                    listings = [l for l in listings if int(q['category']) in l['categories']]
                items, page, pages, total = self.paged(listings, q)
                return self.send(200, {'items': [self.listing_json(l) for l in items], 'total': total, 'pages': pages})
            m = re.fullmatch(r'/listings/(\d+)', sub)
            if m:
                l = next((l for l in listings if l['id'] == int(m.group(1))), None)
                return self.send(200, self.listing_json(l)) if l else self.send(404, {'code': 'not_found'})
            if sub == '/listing-categories':
                return self.send(200, [dict(c, count=sum(c['id'] in l['categories'] for l in listings))
                                       for c in DIRECTORY['categories']])
        if path == '/listing-sitemap.xml':
            urls = ''.join('<url><loc>%s</loc><lastmod>%s+00:00</lastmod><image:image><image:loc>%s</image:loc></image:image></url>'
                           % (self.link(l), l['modified'], self.origin() + '/img/listing-%d.png' % l['id']) for l in listings)
            return self.send(200, '<?xml version="1.0" encoding="UTF-8"?><urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9" '
                                  'xmlns:image="http://www.google.com/schemas/sitemap-image/1.1">%s</urlset>' % urls, 'application/xml')
        m = re.fullmatch(r'/listing/([^/]+)/?', path)
        l = m and next((l for l in listings if l['slug'] == m.group(1)), None)
        if l:
            return self.send(200, self.listing_page(l), 'text/html; charset=utf-8')
        self.send(404, '<h1>Not found</h1>', 'text/html')

    def listing_page(self, l):
        """The page as the site renders it: site-level JSON-LD and contact links around the business's own."""
        cats = [c for c in DIRECTORY['categories'] if c['id'] in l['categories']]
        graph = [
            {'@type': 'Organization', '@id': 'https://northgatecity.example/#organization', 'telephone': '+1 555 555 0123',
             'url': 'https://northgatecity.example/'},
            {'@type': 'WebSite', '@id': 'https://northgatecity.example/#website'},
            {'@type': 'LocalBusiness', 'name': l['title'], 'telephone': l['phone'], 'address': l['address'],
             'geo': {'latitude': l['lat'], 'longitude': l['lng']}, 'url': l['website'],
             'aggregateRating': {'ratingValue': l['rating'], 'reviewCount': l['reviews']}},
        ]
        esc = lambda s: s.replace('&', '&amp;').replace('<', '&lt;').replace('"', '&quot;')
        return f'''<!doctype html><html><head>
<title>{esc(l['title'])} | Northgate</title>
<meta property="og:title" content="{esc(l['title'])} – Directory | Northgate">
<meta property="og:description" content="{esc(l['excerpt'])}">
<meta property="og:image" content="{self.origin()}/img/listing-{l['id']}.png">
<script type="application/ld+json">{json.dumps({'@context': 'https://schema.org', '@graph': graph})}</script>
</head><body>
<header><a href="tel:+15555550123">Call the guide</a> <a href="mailto:info@northgatecity.example">Write to us</a></header>
<h1>{esc(l['title'])}</h1>
<div class="lp-address">{esc(l['address'])}</div>
<a href="tel:{l['phone']}">{l['phone']}</a> <a href="mailto:{l['email']}">{l['email']}</a>
<a class="website" href="{l['website']}">Website</a>
<div id="map" data-lat="{l['lat']}" data-lng="{l['lng']}"></div>
{''.join('<a href="https://directory.example/listing-category/%s/">%s</a>' % (c['slug'], esc(c['name'])) for c in cats)}
<a href="https://directory.example/location/{l['location'].lower().replace(' ', '-')}/">{esc(l['location'])}</a>
<p>{esc(l['about'])}</p>
</body></html>'''

    # ─── radio-station.example: schedule and likes; /audio/: the tracks ───
    def radio(self, method, path):
        if path == '/wp-json/rbe/v1/now-playing':
            now = dt.datetime.now(dt.timezone.utc)
            items = [{'title': t['title'], 'url': '%s/audio/%d.wav' % (self.origin(), i), 'duration': t['duration']}
                     for i, t in enumerate(RADIO['tracks'])]
            return self.send(200, {'server_time': now.isoformat(timespec='milliseconds'),
                                   'day_start': now.replace(hour=0, minute=0, second=0, microsecond=0).isoformat(),
                                   'loop': True, 'items': items})
        if path == '/wp-json/rbe/v1/likes':
            with lock:
                if method == 'POST':
                    likes['count'] += 1
                return self.send(200, {'count': likes['count'], 'liked': method == 'POST'})
        self.send(404, {'code': 'rest_no_route'})

    def audio(self, path):
        m = re.fullmatch(r'/(\d+)\.wav', path)
        if not m or int(m.group(1)) >= len(RADIO['tracks']):
            return self.send(404, b'', 'audio/wav')
        body = wav(RADIO['tracks'][int(m.group(1))]['duration'])
        r = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range') or '')
        if not r:
            return self.send(200, body, 'audio/wav', [('Accept-Ranges', 'bytes')])
        start, end = int(r.group(1)), int(r.group(2) or len(body) - 1)
        if start >= len(body):
            return self.send(416, b'', 'audio/wav', [('Content-Range', 'bytes */%d' % len(body))])
        self.send(206, body[start:end + 1], 'audio/wav', [('Content-Range', 'bytes %d-%d/%d' % (start, end, len(body)))])


if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=8765)
    ap.add_argument('--no-companion', action='store_true')
    a = ap.parse_args()
    Handler.companion = not a.no_companion
    httpd = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('port', httpd.server_port, flush=True)
    httpd.serve_forever()
