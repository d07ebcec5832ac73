#!/bin/sh
# Starts the stand-in game server (unnamed/StandInServer.java; no part of the program), compiled
# against the client's own classes, which are built first when target/classes lacks them.
# Usage: stubs/server/run.sh [--admin NAME]... [--port 2379] [--http-port 2380] [--motd TEXT] [--idle SECONDS]
# (operator lines on its standard input: notice NAME TYPE [TEXT] [NUMBER], TYPE one of 0x16 0x25-0x28
# 0x2A-0x2C 0x30D 0x314 0x315, e.g. "notice alice 0x16"; tell FROM NAME TEXT, kept while NAME is offline)
set -e
cd "$(dirname "$0")/../.."
[ -f target/classes/unnamed/Packet.class ] || mvn -B -q compile
mkdir -p target/stand-in-server
javac --release 17 -nowarn -cp target/classes -d target/stand-in-server stubs/server/unnamed/StandInServer.java
exec java -cp target/classes:target/stand-in-server unnamed.StandInServer "$@"
