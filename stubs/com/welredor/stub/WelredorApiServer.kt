// Stand-in for the analytics SDK's API server, on 127.0.0.1: serves the workspace's state-sync
// script (built from its query definitions), takes events and alias properties and keeps them.
// Each query is {"event": name, "min": count, "reactions": [...], "action": {...}}: the user is a
// member once the event was seen min times.
package com.welredor.stub

import com.stub.LoopbackServer
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class WelredorApiServer(private val apiKey: String, private val queriesJson: String, port: Int = 0) : LoopbackServer(port) {
    /** Each events body received, as JSON. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    /** Each user's properties, merged from the alias properties received. */
    val properties: MutableMap<String, JSONObject> = HashMap()

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            exchange.requestHeaders.getFirst("X-Api-Key") != apiKey ->
                respond(exchange, 401, JSONObject().put("message", "Unknown API key").toString())
            path.size == 3 && path[2] == "state-sync" -> respond(exchange, 200, SCRIPT.replace("QUERIES_JSON", queriesJson))
            path.size == 3 && path[2] == "events" -> {
                events.add(body)
                respond(exchange, 204, "")
            }
            path.size == 3 && path[0] == "identify" -> synchronized(properties) {
                val user = properties.getOrPut(path[1]) { JSONObject() }
                val given = JSONObject(body).getJSONObject("properties")
                given.keys().forEach { user.put(it, given.get(it)) }
                respond(exchange, 200, JSONObject().put("properties", user).toString())
            }
            else -> respond(exchange, 404, JSONObject().put("message", "Not found").toString())
        }
    }

    companion object {
        private val SCRIPT = """
            var QUERIES = QUERIES_JSON;

            function create() {
                var counts = {};
                var external = {};

                function stateOf(id, count) {
                    var query = QUERIES[id];
                    var member = count >= (query.min || 1);
                    return {
                        count: count,
                        segment: member,
                        reactions: member ? (query.reactions || []) : [],
                        action: member ? (query.action || null) : null
                    };
                }

                function states(countsById) {
                    var result = {};
                    for (var id in QUERIES) result[id] = stateOf(id, countsById[id] || 0);
                    return result;
                }

                function count(countsById, events) {
                    for (var i = 0; i < events.length; i++) {
                        for (var id in QUERIES) {
                            if (QUERIES[id].event === events[i].name) countsById[id] = (countsById[id] || 0) + 1;
                        }
                    }
                }

                function emit() {
                    SDK.state_change(JSON.stringify(states(counts)));
                }

                return {
                    queryIds: function () { return Object.keys(QUERIES); },
                    init: function (internal, environment, events) {
                        counts = {};
                        var saved = internal && Object.keys(internal).length > 0;
                        if (saved) {
                            for (var id in internal) counts[id] = internal[id].count;
                        } else {
                            count(counts, events || []);
                        }
                        emit();
                    },
                    updateEnvironment: function (environment) { emit(); },
                    process: function (events) {
                        count(counts, events);
                        emit();
                    },
                    calculateDelta: function (state, lastSent) {
                        var delta = {};
                        for (var id in state) {
                            if (JSON.stringify(state[id]) !== JSON.stringify(lastSent[id])) delta[id] = state[id];
                        }
                        return JSON.stringify(delta);
                    },
                    updateExternalState: function (state) {
                        external = state;
                        return JSON.stringify(external);
                    },
                    migrateDirect: function (legacy) {
                        var migrated = {};
                        for (var id in legacy) {
                            if (QUERIES[id]) migrated[id] = legacy[id];
                            else SDK.errors(JSON.stringify(["Unknown query " + id]));
                        }
                        return migrated;
                    },
                    migrateViaEventsCache: function (environment, events) {
                        var countsById = {};
                        count(countsById, events || []);
                        return states(countsById);
                    },
                    mergeMigratedStates: function (legacy, direct, cache) {
                        var merged = {};
                        for (var id in QUERIES) merged[id] = direct[id] || cache[id];
                        return [merged, external];
                    }
                };
            }
        """.trimIndent()
    }
}
