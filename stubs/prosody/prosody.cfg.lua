-- Stand-in XMPP server configuration for development and tests: Debian's prosody 0.12 on
-- loopback only. Domain "localhost" (c2s on 5222, plain authentication allowed without TLS),
-- BOSH on http://127.0.0.1:5280/http-bind (connection type 2), in-band registration, vCards,
-- offline messages, chat rooms at conference.localhost, and external components (XEP-0114 on
-- 127.0.0.1:5347, secret "standin") for the product's service stand-in
-- (stubs/java/stubs/ServiceStandIn.java): services.localhost and the community transports
-- live, yahoo, gtalk, facebook, icq and aim .localhost. The product server's invisible mode is the
-- stand-in module mod_invisible.lua next to this file.
-- Started by start.sh next to this file; runtime files go to $XMPP_STUB_DIR (default
-- /tmp/xmpp-stub).

local run_dir = ENV_XMPP_STUB_DIR or "/tmp/xmpp-stub"

run_as_root = true
pidfile = run_dir .. "/prosody.pid"
data_path = run_dir .. "/data"
certificates = run_dir .. "/certs"
log = {
    info = run_dir .. "/prosody.log";
    error = run_dir .. "/prosody.err";
}

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
component_ports = { 5347 }
component_interfaces = { "127.0.0.1" }

plugin_paths = { CFG_CONFIGDIR }
modules_enabled = {
    "roster"; "saslauth"; "dialback"; "disco"; "private"; "vcard"; "version"; "uptime";
    "time"; "ping"; "register"; "offline"; "bosh"; "posix"; "invisible";
}
modules_disabled = { "s2s"; "tls" }

-- Loopback only, so plain passwords may travel unencrypted.
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true
min_seconds_between_registrations = 0
consider_bosh_secure = true
cross_domain_bosh = true
bosh_max_inactivity = 120

VirtualHost "localhost"

Component "conference.localhost" "muc"
    restrict_room_creation = false

Component "services.localhost"
    component_secret = "standin"
Component "live.localhost"
    component_secret = "standin"
Component "yahoo.localhost"
    component_secret = "standin"
Component "gtalk.localhost"
    component_secret = "standin"
Component "facebook.localhost"
    component_secret = "standin"
Component "icq.localhost"
    component_secret = "standin"
Component "aim.localhost"
    component_secret = "standin"
