#!/usr/bin/env python3
"""Stand-in for the shops the parsers read, none of which can be reached from here.

An HTTPS-intercepting proxy on 127.0.0.1: it answers `CONNECT host:443` with 200, speaks TLS on that
socket with the stand-in's certificate (made by stubs/start), and serves each GET from the site
folder: <folder>/<Host>/<path>, the path's percent-encoding kept, a folder serving its index.html,
a query string appending "?<query>" to the file's name; a missing file, or a path with an empty
segment ("//"), answers 404.
Usage: sites.py [folder] (default stubs/sites); the port comes from STUB_PORT (default 8443).
"""
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = sys.argv[1] if len(sys.argv) > 1 else 'stubs/sites'
CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
CONTEXT.load_cert_chain('target/stub/cert.pem', 'target/stub/key.pem')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = CONTEXT.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb', buffering=0)
        self.close_connection = False

    def do_GET(self):
        path, _, query = self.path.partition('?')
        file = os.path.join(FOLDER, self.headers.get('Host', '').split(':')[0], path.lstrip('/'))
        if os.path.isdir(file):
            file = os.path.join(file, 'index.html')
        if query:
            file += '?' + query
        status, body = (200, open(file, 'rb').read()) if os.path.isfile(file) and '//' not in path else (404, b'<html><body>404</body></html>')
        self.send_response(status)
        self.send_header('Content-Type', 'text/html; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(('127.0.0.1', int(os.environ.get('STUB_PORT', '8443'))), Handler).serve_forever()
