/*
 * Shows alignment points in a tooltip and sizes and places the tooltip box on screen.
 */
package com.fenlemex.client.mobile;

final class PcAlignmentTooltip{static final float HEIGHT=56,GAP=30,EDGE=8;
/**
 * Wraps the number in Unicode left-to-right isolate marks, so its digits keep their order inside
 * right-to-left titles.
 */
static String points(String title,int alignment){return title+"\u2066"+alignment+"\u2069";}
static final class Box{final float logicalWidth,scale,width,height,x,y;
/**
 * The logical width is the text width plus 40, rounded up and kept within 130..300.
 */
Box(float screenWidth,float screenHeight,float anchorX,float anchorY,float textWidth,float limit){logicalWidth=Math.max(130,Math.min(300,(float)Math.ceil(textWidth+40)));
// The scale fits the width, and the height plus gap, inside the screen margins and never goes
// above `limit` or below 0.01.
scale=Math.max(.01f,Math.min(limit,Math.min(Math.max(1,screenWidth-EDGE*2)/logicalWidth,Math.max(1,screenHeight-EDGE*2)/(HEIGHT+GAP)))) ;
width=logicalWidth*scale;height=HEIGHT*scale;
x=Math.max(EDGE,Math.min(screenWidth-EDGE-width,anchorX-width/2));
// The box is centred on the anchor and placed one scaled gap below it, then clamped inside the
// screen edges.
y=Math.max(EDGE,Math.min(screenHeight-EDGE-height,anchorY+GAP*scale));}}
}
