package com.altatix.supercanvas.chat
