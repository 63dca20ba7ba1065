#!/bin/bash
# Stand-in for the smart card and its middleware, for the PKCS11Token tests:
# - installs SoftHSM2 (the PKCS#11 library) and a virtual reader (pcscd with the vpcd driver,
#   vicc as the card) when missing;
# - initialises a token labelled "ellips" (user PIN 12345678, SO PIN 87654321) in DIR/tokens,
#   DIR being the first argument (default target/softhsm), with its config in DIR/softhsm2.conf;
# - starts pcscd and vicc unless running (vicc's pid in DIR/vicc.pid).
# Then: export SOFTHSM2_CONF=DIR/softhsm2.conf before running the tests.
set -e
DIR=$(realpath -m "${1:-target/softhsm}")
PKGS="softhsm2 pcscd vsmartcard-vpcd vsmartcard-vpicc python3-virtualsmartcard python3-pycryptodome"
MISSING=$(for p in $PKGS; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$MISSING" ]; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $MISSING >/dev/null
fi

mkdir -p "$DIR/tokens" "$DIR/py"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
if ! softhsm2-util --show-slots | grep -q "Label: *ellips *$"; then
	softhsm2-util --init-token --free --label ellips --pin 12345678 --so-pin 87654321 >/dev/null
fi

# Virtual reader. Debian's python3-virtualsmartcard installs its module one folder too deep and
# vicc imports Crypto, which Debian ships as Cryptodome: both are put on PYTHONPATH.
pidof pcscd >/dev/null || pcscd
ln -sfn /usr/lib/python3/dist-packages/Cryptodome "$DIR/py/Crypto"
if ! { [ -f "$DIR/vicc.pid" ] && kill -0 "$(cat "$DIR/vicc.pid")" 2>/dev/null; }; then
	PYTHONPATH=/usr/lib/python3/site-packages/virtualsmartcard:$DIR/py setsid vicc -t iso7816 >"$DIR/vicc.log" 2>&1 < /dev/null &
	echo $! > "$DIR/vicc.pid"
	sleep 2
fi
