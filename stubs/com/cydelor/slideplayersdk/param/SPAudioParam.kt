// Stand-in for the slide player SDK's audio layer parameter (com.cydelor.slideplayersdk.param.SPAudioParam).
package com.cydelor.slideplayersdk.param

/** The audio of a layer; resType "/" keeps the slide's own audio source. */
class SPAudioParam : SPResParam()
