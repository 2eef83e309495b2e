#!/usr/bin/env bash
# Stand-ins for the outside servers that the app names (the channel's site with its carousel JSON,
# images and programs page, the TV's three live HLS streams and the two radios). Debian's ffmpeg makes
# the content, servidor.py serves it over HTTPS on 443 and 5050. Writes the hosts file and the trust
# store that point the JVM at this machine (target/stubs, read by the pom's surefire argLine), runs
# the given command, then stops them all.
#
# Usage: bash stubs/servidores.sh COMMAND...   (as root: it listens on port 443)
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
raiz=$dir/raiz
rm -rf $dir
mkdir -p $raiz/appmovil/img $raiz/programas $raiz/hls $raiz/hls720 $raiz/hls480

echo "127.0.0.1 canal.example tv.example radio.example stream.radio-uno.example" > $dir/hosts
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=canal.example \
  -addext "subjectAltName=DNS:canal.example,DNS:tv.example,DNS:radio.example,DNS:stream.radio-uno.example" \
  -keyout $dir/clave.pem -out $dir/certificado.pem 2>/dev/null
keytool -importcert -noprompt -alias stubs -file $dir/certificado.pem -keystore $dir/trust.p12 \
  -storetype PKCS12 -storepass stubs-canal >/dev/null

cp stubs/imagenes.json $raiz/appmovil/
cp stubs/programas.html $raiz/programas/index.html
n=0
for color in crimson seagreen royalblue darkorange orchid; do
  n=$((n + 1))
  ffmpeg -v error -f lavfi -i "color=c=$color:s=300x300" -frames:v 1 $raiz/appmovil/img/$n.png
done
ffmpeg -v error -f lavfi -i sine=frequency=300:duration=600 -c:a libmp3lame -f mp3 $raiz/radio
ffmpeg -v error -f lavfi -i sine=frequency=500:duration=600 -c:a libmp3lame -f mp3 $raiz/radio.mp3

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
en_vivo() {
  ffmpeg -v error -re -f lavfi -i "testsrc=size=$1:rate=15" -f lavfi -i sine=frequency=440 \
    -c:v libx264 -preset ultrafast -g 30 -c:a aac -f hls -hls_time 2 -hls_list_size 5 \
    -hls_flags delete_segments $raiz/$2 &
  pids+=($!)
}
en_vivo 480x270 hls/stream.m3u8
en_vivo 320x180 hls720/stream3.m3u8
en_vivo 256x144 hls480/stream2.m3u8
python3 stubs/servidor.py $raiz $dir/certificado.pem $dir/clave.pem 443 5050 2> $dir/servidor.log &
pids+=($!)

# Waits until the three live playlists hold six segments between them and the server answers.
for _ in $(seq 60); do
  listas=$(cat $raiz/hls/stream.m3u8 $raiz/hls720/stream3.m3u8 $raiz/hls480/stream2.m3u8 2>/dev/null | grep -c '\.ts$' || true)
  [ "$listas" -ge 6 ] && curl -sf --cacert $dir/certificado.pem --resolve canal.example:443:127.0.0.1 \
    https://canal.example/appmovil/imagenes.json >/dev/null && break
  sleep 1
done
"$@"
