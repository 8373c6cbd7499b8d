package com.altatix.supercanvas.frame

import com.altatix.supercanvas.board.BoardFrame
import com.altatix.supercanvas.board.BoardLink
import com.altatix.supercanvas.board.FrameKind
import com.altatix.workspace.WorkspaceManager

/**
 * Adds one "declares" link from the enclosing class to the activity's
 * subject method.
 *
 * The class must itself be an item in the Classes frame (the smallest one
 * whose source range contains the entry) and must list the subject as a
 * member in the workspace's class info; otherwise the frames are returned
 * unchanged.
 */
class MemberLink(private val workspace: WorkspaceManager) {

    suspend fun add(frames: List<BoardFrame>): List<BoardFrame> {
        val activity = frames.firstOrNull { it.kind == FrameKind.ACTIVITY } ?: return frames
        // Whichever of a "start" item or the subject item is listed first.
        val entry = activity.items.firstOrNull {
            it.kind == "start" || it.id == activity.subject
        } ?: return frames
        val classes = frames.firstOrNull { it.kind == FrameKind.CLASSES } ?: return frames
        // Narrowest range in the same file containing the entry's start line; on equal widths the
        // first listed wins.
        val owner = classes.items.filter {
            it.source.file == entry.source.file &&
                entry.source.startLine in it.source.startLine..it.source.endLine
        }.minByOrNull { it.source.endLine - it.source.startLine } ?: return frames

        val structure = workspace.classInfo(owner.id) ?: return frames
        // Null members also returns early, since null != false holds.
        if (structure.members?.none { it.id == activity.subject } != false) return frames

        val link = BoardLink(
            from = owner.id,
            to = entry.id,
            label = "declares",
            evidence = "Indexed class member",
            source = entry.source,
            toFrame = activity.kind
        )
        // The link goes into the Classes frame, though it is tagged with the activity kind.
        return frames.map { if (it == classes) it.copy(links = it.links + link) else it }
    }
}
