package com.obvifen.app

/** Why loading the instance list failed. */
enum class ListError { NETWORK, SERVER }
