package com.calnonex.component.melleza

/** What an edit interface of the static template takes from its component (see MelleZaHost). */
interface BaseEditInterface : MelleZaHost
