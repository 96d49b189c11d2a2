package com.melnetor.gallery.messageevent

/** The gallery's data must be checked again (a listed file may be gone). */
class EnsureDataValidEvent
