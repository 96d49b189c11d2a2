/*
 * SerializeAdapter binding interface IMusicConfig to MusicConfig, whose Class object the base
 * constructor receives.
 */
package com.cydelor.slideplayer.module.music.typeadapter

import com.cydelor.slideplayer.module.music.MusicConfig
import com.calnonex.component.base.component.music.IMusicConfig
import com.calnonex.component.base.utils.json.SerializeAdapter

class MusicConfigTypeAdapter : SerializeAdapter<IMusicConfig, MusicConfig>(MusicConfig::class.java)
