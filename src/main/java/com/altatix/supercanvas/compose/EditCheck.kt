package com.altatix.supercanvas.compose

/**
 * Decides whether a follow-up [BoardEdit] may change the board, before any of
 * it is applied.
 *
 * The pieces being added are handed to the normal draft check as one
 * throwaway board, together with the board's sections and stand-ins for its
 * parts, so the rules that check enforces hold for them too.
 */
class EditCheck(
  private val board: BoardSnapshot,
  private val draft: DraftCheck,
) {
  /**
   * Everything this edit would do that cannot be done. Empty when it may be
   * applied.
   */
  suspend fun problems(edit: BoardEdit): List<String> = buildList {
    // With no answer, the edit must both summarise and change something; an answer alone needs no
    // summary unless it also changes the board.
    if (edit.answer.isBlank()) {
      if (edit.summary.isBlank()) add("Say in one line what changed.")
      if (!edit.changes) {
        add("Change something: add, update or remove; or, when the reader asked a question, answer it in answer.")
      }
    } else if (edit.changes && edit.summary.isBlank()) {
      add("Say in one line what changed.")
    }

    val parts = board.elements.map { it.id }.toSet()
    val existing = parts + board.sections.map { it.id }

    // Parts and sections share one id space, so a new part may not reuse a section's id either.
    for (element in edit.add.elements.filter { it.id in existing }) {
      add("Part ${element.id} is already on the board; give what you add a new id.")
    }
    for (section in edit.add.sections.filter { it.id in existing }) {
      add("Section ${section.id} is already on the board; give what you add a new id.")
    }
    for (change in edit.update.filter { it.id !in parts }) {
      add("Part ${change.id} is not on the board, so it cannot be updated.")
    }

    // A part may move into a section added by this same edit.
    for (change in edit.update.filter { it.section != null && board.sections.none { s -> s.id == it.section } && edit.add.sections.none { s -> s.id == it.section } }) {
      add("Part ${change.id} moves to ${change.section}, which is not a section.")
    }
    // Remove takes part and section ids alike, whereas update takes parts only.
    for (id in edit.remove.filterNot { it in existing }) {
      add("$id is not on the board, so it cannot be removed.")
    }
    for (connection in edit.add.connections.filter { it.from in edit.remove || it.to in edit.remove }) {
      add("Connection ${connection.from} → ${connection.to} joins a part you remove.")
    }

    val candidate = BoardDraft(
      layout = BoardLayout.ARCHITECTURE.id,
      title = "edit",
      summary = edit.summary.ifBlank { "edit" },
      sections = board.sections + edit.add.sections,
      // The parts already on the board stand in as notes: the check needs to
      // know they exist so that a connection to one of them is allowed.
      elements = edit.add.elements + board.elements.map {
        DraftElement(it.id, "note", it.label.ifBlank { it.id })
      },
      connections = edit.add.connections,
      // A board whose parts all lack a source is treated as one that started
      // as an idea.
      subject = if (board.elements.isNotEmpty() && board.elements.none { it.source != null }) BoardDraft.IDEA else BoardDraft.CODE,
    )
    // An edit need not add parts, so the draft check's demand for at least one is dropped.
    addAll(draft.problems(candidate).filterNot { it.startsWith("Put at least one part") })
  }
}
