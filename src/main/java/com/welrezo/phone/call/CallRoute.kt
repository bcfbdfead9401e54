package com.welrezo.phone.call

/*
 * Decodes a pipe-joined call route, oldest step first, and renders a subtitle.
 * Kinds:
 *
 *   sched — after-hours / holiday;  ivr — menu breadcrumb
 *   group — ring group;             queue — queue with waited time
 *   fwd   — forwarded;              xfer — transferred by someone
 *   ai    — transferred by AI receptionist
 *
 * Shown: the highest-ranked step (latest wins on ties).
 * Consecutive menu steps with the same name collapse to one breadcrumb.
 */
object CallRoute {

    data class Step(val kind: String, val number: String, val name: String, val extra: String)

    private const val MAX_STEPS = 6

    // Per-step grammar: kind/number/name/extra. Name is alnum-led, at most 24 chars;
    // unknown kinds are skipped.
    private val stepRe = Regex(
        """^([a-z]{2,8})/([0-9*#]{0,15})/((?:[A-Za-z0-9][A-Za-z0-9 .&'-]{0,23})?)/([a-z0-9]{0,10})$"""
    )

    private val rank = mapOf("xfer" to 6, "ai" to 6, "fwd" to 5, "queue" to 4, "group" to 3, "ivr" to 2, "sched" to 1)

    /** Pipe-joined route string → steps, in call order. */
    fun parse(raw: String): List<Step> {
        val s = raw.trim()
        // Over-long input (more than 400 chars) or more than MAX_STEPS steps yields an empty
        // route, which renders as no subtitle.
        if (s.isEmpty() || s.length > 400) return emptyList()
        val parts = s.split("|")
        if (parts.size > MAX_STEPS) return emptyList()
        return parts.mapNotNull { p ->
            val m = stepRe.matchEntire(p) ?: return emptyList() // one bad step voids the whole route
            val kind = m.groupValues[1]
            // Well-formed steps of unknown kind are skipped. Every returned Step therefore has a
            // kind in rank.
            if (kind !in rank) return@mapNotNull null
            Step(kind, m.groupValues[2], m.groupValues[3], m.groupValues[4])
        }
    }

    private fun dot(vararg parts: String): String = parts.filter { it.isNotEmpty() }.joinToString(" · ")

    private fun waited(extra: String): String {
        val s = extra.toLongOrNull() ?: return ""
        if (s <= 0) return ""
        // Example: 3725 gives "1:02:05" and 65 gives "1:05". Non-numeric or non-positive extras
        // show no wait.
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
        else "$m:${sec.toString().padStart(2, '0')}"
    }

    /** The call-screen subtitle. "" = show nothing. */
    fun text(steps: List<Step>): String {
        if (steps.isEmpty()) return ""
        var terminal = -1
        // Because of >=, the later step wins a tie. Example: "ivr/1/Main/|fwd/200/Ann/" shows
        // "Forwarded from Ann · 200". getValue throws for a Step whose kind is not in rank.
        for (i in steps.indices) if (terminal < 0 || rank.getValue(steps[i].kind) >= rank.getValue(steps[terminal].kind)) terminal = i
        val t = steps[terminal]
        val who = { dot(t.name, t.number) }
        return when (t.kind) {
            "ai" -> "Transferred by AI receptionist"
            "xfer" -> who().let { if (it.isEmpty()) "Transferred by a colleague" else "Transferred by $it" }
            "fwd" -> who().let { if (it.isEmpty()) "Forwarded from a colleague" else "Forwarded from $it" }
            "queue" -> {
                val label = when {
                    t.name.isNotEmpty() -> "Queue ${t.name}"
                    t.number.isNotEmpty() -> "Queue ${t.number}"
                    else -> "Queue"
                }
                val w = waited(t.extra)
                if (w.isEmpty()) label else "$label · waited $w"
            }
            "group" -> when {
                t.name.isEmpty() && t.number.isEmpty() -> "via ring group"
                t.name.isEmpty() -> "via group ${t.number}"
                t.number.isEmpty() -> "via ${t.name}"
                else -> "via ${t.name} · group ${t.number}"
            }
            "ivr" -> { // adjacent same-name steps are one menu pass
                val path = mutableListOf<String>()
                var i = terminal
                // Walks back from the terminal step, prepending numbers so the path stays in call
                // order. Example: "ivr/1/Main/|ivr/3/Main/" gives "Main › 1 › 3". Steps with no
                // number add nothing.
                while (i >= 0 && steps[i].kind == "ivr" && steps[i].name == t.name) {
                    if (steps[i].number.isNotEmpty()) path.add(0, steps[i].number)
                    i--
                }
                (listOf(t.name.ifEmpty { "Menu" }) + path).joinToString(" › ")
            }
            else -> dot(if (t.extra == "holiday") "Holiday" else "After hours", t.name)
        }
    }

    /**
     * "to Web line · (555) 010-0000" plus the route text: the line's name part
     * (before the first " · ") is kept and the route text appended.
     */
    fun contextText(line: String, lineName: String, route: String): String {
        val header = text(parse(route))
        val base = CallerId.lineText(line, lineName)
        return when {
            base.isEmpty() -> header
            header.isEmpty() -> base
            else -> base.substringBefore(" · ") + " · " + header
        }
    }
}
