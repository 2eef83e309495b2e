"""Stand-in for the channel's web and streaming servers (canal.example, tv.example, radio.example,
stream.radio-uno.example): serves one folder over HTTPS, with its own certificate, on each given port.

Usage: python3 servidor.py FOLDER CERT KEY PORT...
"""
import functools
import http.server
import ssl
import sys
import threading

raiz, certificado, clave, *puertos = sys.argv[1:]
contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
contexto.load_cert_chain(certificado, clave)
manejador = functools.partial(http.server.SimpleHTTPRequestHandler, directory=raiz)

for puerto in puertos:
    servidor = http.server.ThreadingHTTPServer(("127.0.0.1", int(puerto)), manejador)
    # The handshake runs in each request's own thread, so a slow client does not hold the others.
    servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True,
                                           do_handshake_on_connect=False)
    threading.Thread(target=servidor.serve_forever, daemon=True).start()

threading.Event().wait()
