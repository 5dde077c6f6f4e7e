// Stand-in for the player's servers, on 127.0.0.1 at a port the caller picks (0: any free one):
// - the metadata hub, GET hub/video/{mcpId}?profile=… with X-Api-Key: the video's details and
//   stream (unknown id: 404);
// - TVSS, GET tvss?stream=…: the stream with a token;
// - the ad server, GET ads/{tag}: the ads of a tag (unknown tag: 404), and the stitching server,
//   GET dai/ondemand/{cms}/vid/{mcpId}/streams: one stream of the video with its breaks' ads;
// - media, GET media/vod-{seconds}.m3u8 (on demand) and media/live.m3u8: HLS playlists.
package com.selrano.stub

import com.stub.LoopbackServer
import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID

class VideoServer(private val hubKey: String, port: Int = 0) : LoopbackServer(port) {
    /** MCP id to the video's length in seconds. */
    val videos: MutableMap<String, Int> = HashMap()

    /** Ad tag to the lengths of its ads in seconds. */
    val adTags: MutableMap<String, List<Int>> = HashMap()

    /** MCP id to its DAI breaks: content second to the lengths of the break's ads. */
    val daiBreaks: MutableMap<String, Map<Int, List<Int>>> = HashMap()

    /** Each path and query asked for, in order. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    fun adTagUrl(tag: String) = "${baseUrl}ads/$tag"

    private fun media(seconds: Int) = "${baseUrl}media/vod-$seconds.m3u8"

    private fun ads(tag: String, lengths: List<Int>) = JSONArray(lengths.mapIndexed { i, length ->
        JSONObject().put("id", "$tag-${i + 1}").put("title", "$tag ad ${i + 1}").put("duration", length)
            .put("creativeId", "creative-$tag-${i + 1}").put("mediaUrl", media(length))
    })

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests.add(exchange.requestURI.toString())
        val video = path.getOrNull(2)?.let { videos[it] }
        when {
            path[0] == "hub" && exchange.requestHeaders.getFirst("X-Api-Key") != hubKey -> respond(exchange, 401, "{}")
            path[0] == "hub" && video != null -> respond(
                exchange, 200, JSONObject().put("title", "Video ${path[2]}").put("streamUrl", media(video))
                    .put("durationSecs", video).put("airDate", "Mon Mar 04 18:30:00 UTC 2024")
                    .put("topic", "news").put("supplierName", "Selrano").put("profile", query["profile"]).toString()
            )
            path[0] == "tvss" && query["stream"] != null ->
                respond(exchange, 200, JSONObject().put("url", query["stream"] + "?token=" + UUID.randomUUID()).toString())
            path[0] == "ads" && adTags[path.getOrNull(1)] != null ->
                respond(exchange, 200, JSONObject().put("ads", ads(path[1], adTags.getValue(path[1]))).toString())
            path[0] == "dai" && path.getOrNull(4) in videos -> respond(exchange, 200, stitched(path[4]))
            path[0] == "media" && path.getOrNull(1) == "live.m3u8" ->
                respond(exchange, 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nlive0.ts\n")
            path[0] == "media" && path.getOrNull(1)?.startsWith("vod-") == true ->
                respond(exchange, 200, playlist(path[1].removePrefix("vod-").removeSuffix(".m3u8").toInt()))
            else -> respond(exchange, 404, "{}")
        }
    }

    /** One stream of the content with each break's ads put in at its content second. */
    private fun stitched(mcpId: String): String {
        val cues = JSONArray()
        var stream = 0
        daiBreaks[mcpId].orEmpty().toSortedMap().forEach { (second, lengths) ->
            val start = second + stream
            stream += lengths.sum()
            cues.put(JSONObject().put("start", start).put("end", start + lengths.sum()).put("ads", ads("$mcpId-$second", lengths)))
        }
        return JSONObject().put("stream_url", media(videos.getValue(mcpId) + stream)).put("cue_points", cues).toString()
    }

    private fun playlist(seconds: Int) = buildString {
        append("#EXTM3U\n#EXT-X-TARGETDURATION:10\n")
        (0 until seconds step 10).forEach { append("#EXTINF:${minOf(10, seconds - it)}.0,\nsegment$it.ts\n") }
        append("#EXT-X-ENDLIST\n")
    }
}
