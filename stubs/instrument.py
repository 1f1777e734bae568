#!/usr/bin/env python3
"""Stand-in for the instrument at the other end of an XDSIII connection: a plain
echo device that writes back every byte it receives.

    python3 stubs/instrument.py tcp PORT   listens on 127.0.0.1:PORT (0: any free port)
    python3 stubs/instrument.py pty LINK   opens a pseudo-terminal and links LINK to it

It prints one line once ready and runs until it is ended."""
import os
import socket
import sys
import threading
import tty


def echo_client(connection):
    with connection:
        while data := connection.recv(4096):
            connection.sendall(data)


def serve_tcp(port):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(('127.0.0.1', port))
    server.listen()
    print(f'listening on 127.0.0.1:{server.getsockname()[1]}', flush=True)
    while True:
        connection, _ = server.accept()
        threading.Thread(target=echo_client, args=(connection,), daemon=True).start()


def serve_pty(link):
    master, slave = os.openpty()
    tty.setraw(slave)  # no echo or line editing by the terminal itself
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print(f'{link} -> {os.ttyname(slave)}', flush=True)
    while True:  # the slave stays open, so the master reads on when a client closes
        data = os.read(master, 4096)
        os.write(master, data)


if __name__ == '__main__':
    if len(sys.argv) != 3 or sys.argv[1] not in ('tcp', 'pty'):
        sys.exit('usage: instrument.py tcp PORT | pty LINK')
    try:
        serve_tcp(int(sys.argv[2])) if sys.argv[1] == 'tcp' else serve_pty(sys.argv[2])
    except KeyboardInterrupt:
        pass
