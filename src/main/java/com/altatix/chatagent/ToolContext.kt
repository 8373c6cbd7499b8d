package com.altatix.chatagent

/** The call that a tool runs for. */
class ToolContext
