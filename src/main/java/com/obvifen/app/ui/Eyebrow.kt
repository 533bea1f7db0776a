package com.obvifen.app.ui

/** Estado mostrado en el eyebrow. */
enum class Eyebrow { OFF, CONNECTING, PROTECTED, PAUSED, BLOCKED, ERROR }
