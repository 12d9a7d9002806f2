#!/usr/bin/env bash
# Stand-in LAN for NatTraversal (run as root): a phone, its router and the internet as three network
# namespaces joined by veth pairs. The router forwards with masquerade on its WAN and runs Debian's
# miniupnpd (PCP, NAT-PMP, UPnP IGD); the internet runs coturn as four STUN servers. Settings:
# stubs/lan.env. Each run ends the processes in these namespaces and builds them afresh.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
. "$here/lan.env"

packages="iproute2 nftables miniupnpd-nftables coturn"
if ! dpkg -s $packages >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $packages
fi

for ns in "$PHONE_NS" "$ROUTER_NS" "$INTERNET_NS"; do
  if ip netns list | grep -qw "$ns"; then
    ip netns pids "$ns" | xargs -r kill -9
    ip netns del "$ns"
  fi
  ip netns add "$ns"
  ip -n "$ns" link set lo up
done
rm -rf "$RUN_DIR" && mkdir -p "$RUN_DIR"

ip link add "$PHONE_IF" netns "$PHONE_NS" type veth peer name lan netns "$ROUTER_NS"
ip link add wan netns "$ROUTER_NS" type veth peer name wan netns "$INTERNET_NS"
ip -n "$PHONE_NS" addr add "$PHONE_IP/$LAN_PREFIX" dev "$PHONE_IF"
ip -n "$PHONE_NS" link set "$PHONE_IF" up
ip -n "$PHONE_NS" route add default via "$ROUTER_LAN_IP"
ip -n "$ROUTER_NS" addr add "$ROUTER_LAN_IP/$LAN_PREFIX" dev lan
ip -n "$ROUTER_NS" addr add "$ROUTER_WAN_IP/24" dev wan
ip -n "$ROUTER_NS" link set lan up
ip -n "$ROUTER_NS" link set wan up
ip -n "$ROUTER_NS" route add default via "$INTERNET_IP"
ip netns exec "$ROUTER_NS" sysctl -qw net.ipv4.ip_forward=1
ip -n "$INTERNET_NS" addr add "$INTERNET_IP/24" dev wan
ip -n "$INTERNET_NS" link set wan up

# The chains that miniupnpd fills, in its default table, and the router's own NAT and firewall.
ip netns exec "$ROUTER_NS" nft -f - <<NFT
table inet filter {
  chain forward { type filter hook forward priority 0; policy drop;
    ct state established,related accept; iifname "lan" accept; jump miniupnpd; }
  chain miniupnpd { }
  chain prerouting { type nat hook prerouting priority -100; jump prerouting_miniupnpd; }
  chain postrouting { type nat hook postrouting priority 100; jump postrouting_miniupnpd; oifname "wan" masquerade; }
  chain prerouting_miniupnpd { }
  chain postrouting_miniupnpd { }
}
NFT
cat > "$RUN_DIR/miniupnpd.conf" <<CONF
ext_ifname=wan
listening_ip=lan
enable_natpmp=yes
enable_upnp=yes
ipv6_disable=yes
secure_mode=yes
system_uptime=yes
lease_file=$LEASE_FILE
uuid=6e61742d-7472-6176-6572-73616c000001
allow 1024-65535 $PHONE_IP/$LAN_PREFIX 1024-65535
deny 0-65535 0.0.0.0/0 0-65535
CONF
ip netns exec "$ROUTER_NS" setsid miniupnpd -d -f "$RUN_DIR/miniupnpd.conf" -P "$RUN_DIR/miniupnpd.pid" \
  >"$RUN_DIR/miniupnpd.log" 2>&1 </dev/null &

mkdir -p "/etc/netns/$PHONE_NS"
echo "127.0.0.1 localhost" >"/etc/netns/$PHONE_NS/hosts"
echo "nameserver $ROUTER_LAN_IP" >"/etc/netns/$PHONE_NS/resolv.conf"
IFS=, read -ra servers <<<"$STUN_SERVERS"
for server in "${servers[@]}"; do
  name=${server%%=*} address=${server#*=}
  ip=${address%:*} port=${address#*:}
  echo "$ip $name" >>"/etc/netns/$PHONE_NS/hosts"
  ip -n "$INTERNET_NS" addr add "$ip/32" dev lo
  ip netns exec "$INTERNET_NS" setsid turnserver -S -L "$ip" -p "$port" --no-cli --no-tls --no-dtls \
    --pidfile "$RUN_DIR/turn-$ip.pid" --log-file stdout >"$RUN_DIR/turn-$ip.log" 2>&1 </dev/null &
done

# Ready when miniupnpd serves HTTP and every coturn listens.
for _ in $(seq 50); do
  if grep -q "HTTP listening" "$RUN_DIR/miniupnpd.log" &&
     [ "$(ip netns exec "$INTERNET_NS" ss -Hlun | awk '{print $4}' | sort -u | wc -l)" -ge ${#servers[@]} ]; then exit 0; fi
  sleep 0.2
done
echo "stand-in LAN did not start; see $RUN_DIR" >&2
exit 1
