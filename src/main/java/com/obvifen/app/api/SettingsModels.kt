package com.obvifen.app.api
