package com.altatix.supercanvas.compose

import com.altatix.diagram.DiagramSource
import com.altatix.scene.evidence.EvidenceBlock
import com.altatix.scene.evidence.EvidenceKind
import com.altatix.scene.evidence.EvidenceLink
import com.altatix.scene.evidence.EvidenceRequest
import com.altatix.scene.evidence.LinkEvidence

/**
 * Checks the arrows that claim a call against the code their parts cite, using
 * [evidence] to look for the call.
 */
class ConnectionClaims(
    private val evidence: suspend (EvidenceRequest) -> List<LinkEvidence>,
) {
    /**
     * One finding per arrow that claims a call the cited code does not confirm:
     * what was drawn and why it could not be confirmed.
     */
    suspend fun unconfirmed(
        draft: BoardDraft,
    ): List<String> {
        // Only arrows that claim a call are checked.
        val claimed =
            draft.connections.withIndex().filter {
                it.value.claimsCall
            }
        // With no claimed arrows, the evidence call is skipped.
        if (claimed.isEmpty()) return emptyList()
        // An end whose id names no element looks up null here and counts as missing.
        val parts = draft.elements.associateBy { it.id }
        val found =
            evidence(
                EvidenceRequest(
                    blocks =
                        draft.elements.map { part ->
                            EvidenceBlock(
                                id = part.id,
                                label = part.label,
                                source = part.source?.let { DiagramSource(it.file, it.line, it.last) },
                            )
                        },
                    links =
                        claimed.map { (index, claim) ->
                            EvidenceLink(key(index), claim.from, claim.to)
                        },
                ),
            ).associateBy { it.link }
        return claimed.mapNotNull { (index, claim) ->
            val call = "Connection ${claim.from} → ${claim.to}"
            // No entry means the evidence call returned nothing for this arrow; if it returned
            // several, associateBy kept the last.
            val observed = found[key(index)]
            // Ends of the arrow that are unknown or cite no lines.
            val missing = listOf(claim.from, claim.to).filter { parts[it]?.source == null }
            when {
                // Inferred calls are reported with their reason; any other evidence confirms the call.
                observed != null && observed.kind == EvidenceKind.INFERRED -> "$call: ${observed.why}"
                // Evidence of any kind other than INFERRED confirms the call, so the arrow gets no
                // finding.
                observed != null -> null
                // A missing source is reported only when no evidence came back for the arrow.
                missing.isNotEmpty() -> {
                    "$call claims a call, but ${missing.joinToString(" and ")} " +
                        "${if (missing.size == 1) "cites" else "cite"} no lines: cite the function's lines, or take the claim off."
                }
                else ->
                    "$call claims a call, but the lines its two parts cite hold no two " +
                        "functions that could call each other: cite each function's own lines, " +
                        "or take the claim off."
            }
        }
    }

    /**
     * Keys use the arrow's index in all of draft.connections, not in claimed, so two arrows
     * between the same parts stay distinct; the fourth connection gets "c3".
     */
    private fun key(index: Int) = "c$index"

    companion object {
        /** What the writer can do about an unconfirmed arrow. */
        const val ADVICE =
            "For each: read the code and draw the path it really takes (the part in " +
                "between, with its own connections), or take claim off an arrow that is not " +
                "a call (an order, data moving, an idea), or leave it when the call is real " +
                "but made in a way the index cannot follow (a framework, a callback): it is " +
                "then drawn dashed, as unverified."
    }
}
