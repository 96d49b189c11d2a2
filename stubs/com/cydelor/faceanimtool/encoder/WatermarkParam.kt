// Stand-in for the native face animation encoder's watermark settings (com.cydelor.faceanimtool.encoder).
package com.cydelor.faceanimtool.encoder

class WatermarkParam
