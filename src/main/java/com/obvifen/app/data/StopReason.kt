package com.obvifen.app.data

/** Why protection last stopped; REVOKED shows the one-shot notice on Home. */
enum class StopReason { NONE, REVOKED }
