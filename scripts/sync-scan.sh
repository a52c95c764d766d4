#!/bin/sh
# Device sync, "Find Other Devices": the scan connects to the whole /24 of this instance's first
# non-loopback address, so it runs only here, as root, in network namespaces of its own: this
# instance on aces0 (10.9.9.1/24), the other one (SyncPeer) in a nested namespace on aces1 (10.9.9.2/24).
set -e
cd "$(dirname "$0")/.."
exec unshare -n sh -ec '
ip link set lo up
unshare -n sleep 900 &
HOLDER=$!
trap "kill $HOLDER" EXIT
while [ "$(readlink /proc/$HOLDER/ns/net)" = "$(readlink /proc/$$/ns/net)" ]; do sleep 0.1; done
ip link add aces0 type veth peer name aces1 netns $HOLDER
ip addr add 10.9.9.1/24 dev aces0
ip link set aces0 up
export ACES_PEER_NET=/proc/$HOLDER/ns/net
nsenter --net=$ACES_PEER_NET sh -ec "ip link set lo up; ip addr add 10.9.9.2/24 dev aces1; ip link set aces1 up"
mvn -B -o test -Dtest=SyncScan
'
