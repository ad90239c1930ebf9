#!/usr/bin/env python3
# Stand-in for the registration (licence) server that Register asks, written for this project.
# It always refuses: it knows no product serial, so it never answers "1##" and makes no key.
# Answers: "4##" when SNumber, PNumber or EAddress is missing or empty; else "3##" (serial unknown).
# Run as root (port 80): python3 stubs/register_server.py [address]; default: register.example's
# address in src/test/resources/hosts.
import socket, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit, parse_qs

PATH = '/~webadm/eProduct/android012_register.php'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != PATH:
            self.send_error(404)
            return
        query = parse_qs(url.query)
        complete = all(query.get(name, [''])[0] for name in ('SNumber', 'PNumber', 'EAddress'))
        body = b'3##' if complete else b'4##'
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def hosts_address(name):
    with open('src/test/resources/hosts') as hosts:
        for line in hosts:
            fields = line.split()
            if name in fields[1:]:
                return fields[0]
    return socket.gethostbyname(name)


if __name__ == '__main__':
    address = sys.argv[1] if len(sys.argv) > 1 else hosts_address('register.example')
    print('registration stand-in on http://%s:80%s' % (address, PATH))
    HTTPServer((address, 80), Handler).serve_forever()
