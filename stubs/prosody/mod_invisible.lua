-- Stand-in for the product server's invisible mode (prosody 0.12 module, loaded by
-- prosody.cfg.lua next to this file). A client marks its available presence with an <x/> element
-- whose namespace ends in ":ghost"; while that presence is its current one, its contacts get
-- unavailable presence from it instead, both on the broadcast and in answer to their probes. The
-- user stays connected and available to the server, so it still receives its contacts' presence
-- and its messages. A later presence without the mark reaches the contacts as usual.

local jid_bare = require "util.jid".bare;
local st = require "util.stanza";

local function is_ghost(stanza)
	for _, tag in ipairs(stanza.tags) do
		if tag.name == "x" and tag.attr.xmlns and tag.attr.xmlns:match(":ghost$") then
			return true;
		end
	end
	return false;
end

local function outbound_presence(event)
	local origin, stanza = event.origin, event.stanza;
	local to = stanza.attr.to;
	if origin.type ~= "c2s" or stanza.attr.type ~= nil or not to or not is_ghost(stanza) then
		return;
	end
	local to_bare = jid_bare(to);
	local item = origin.roster and origin.roster[to_bare];
	-- Only contacts are hidden from; the user's own resources and directed presence (rooms) pass.
	if to_bare == jid_bare(origin.full_jid) or not item
			or (item.subscription ~= "both" and item.subscription ~= "from") then
		return;
	end
	module:send(st.presence({ from = stanza.attr.from or origin.full_jid, to = to, type = "unavailable" }), origin);
	return true;
end

-- Before mod_presence's own handlers (priority 0), which would pass the presence on.
module:hook("pre-presence/bare", outbound_presence, 10);
module:hook("pre-presence/full", outbound_presence, 10);
