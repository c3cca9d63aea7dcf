package com.t4l.export.html;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.io.MiscIO;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class StyleSheetManager {
	Vector textAttributes;
	Hashtable tables;
	Hashtable rssTables;
	String lf="\r\n";
	boolean hyperlinkColorStates=true;
	private Vector<String> miscEntries;
	
	double scaleAmount=1;
	
	/**
	 * <p>
	 * Enumeration of CSS background repeat properties used in the 
	 * {@link StyleSheetManager#setBackground(Paint, String, Rectangle2D, Repeat)}
	 * </p>
	 */
	public static enum Repeat{
		REPEAT("repeat"),
		REPEAT_X("repeat-x"),
		REPEAT_Y("repeat-y"),
		NO_REPEAT("no-repeat");
		private String cssValue;
		private Repeat(String cssValue){
			this.cssValue=cssValue;
		}
	}
	
	public StyleSheetManager(){
		textAttributes=new Vector();
		tables=new Hashtable();
		rssTables=new Hashtable();
		miscEntries=new Vector();
	}
	
	/**
	 * Adds an AttributeSet to the stylesheet and returns the id that can be used to access the element.
	 * 
	 * If an identical attribute set is already present, it's id is returned rather than appending
	 * the set again.
	 * @param s the set to add
	 * @return the ID of the element that can be used to access the element in HTML / CSS 
	 */
	public String addTextAttributes(SimpleAttributeSet s){
		for (int i=0; i<textAttributes.size(); i++){
			// The id is the position in textAttributes, so entries must never be removed or
			// reordered. Only reset() clears them, and every id handed out earlier becomes
			// invalid.
			if (setsEqual((SimpleAttributeSet)textAttributes.elementAt(i), s)) return "tech4learning_style"+i;
		}
		textAttributes.add(s);
		return "tech4learning_style"+(textAttributes.size()-1);
	}
	
	/**
	 * Adds the table properties to the style sheet
	 * @param id the id by which to identify the element
	 * @param bg the background color
	 * @param bd the border color
	 * @param width the border width property
	 */
	public void addTable(String id, Color bg, Color bd, Number width){
		tables.put(id, new TableAttributes(bg,bd,width));
	}
	
	/**
	 * Adds a miscellaneous CSS entry to the style sheet.
	 * 
	 * <p>NOTE: To replace an existing entry use {@link StyleSheetManager#addStyleEntry(String, boolean) }</p>
	 * @param css a CSS string of the form '<font>table {...}</font>' 
	 * or &lt;ul&gt;...&lt;/ul&gt; ...
	 */
	public void addStyleEntry(String css){
		addStyleEntry(css, false);
	}
	
	/**
	 * Adds a miscellaneous CSS entry to the style sheet.
	 * 
	 * @param css a CSS string of the form '<font>table {...}</font>' 
	 * or &lt;ul&gt;...&lt;/ul&gt; ...
	 */
	public void addStyleEntry(String css, boolean updateIfPresent){
		if (updateIfPresent){

			int indexToReplace = -1;
			// Stops at the first matching entry, so only one existing entry is ever replaced, even
			// when several share the selector.
			for(int i=0; i <  miscEntries.size() && indexToReplace < 0; i++){
				// Takes everything before the first "{" of each stored entry as its selector; an
				// entry with no "{" makes indexOf return -1 and substring throw. The selector must be
				// followed by "{", so a new "body#x" entry does not match a stored "body" entry.
				String selector = miscEntries.get(i).substring(0, miscEntries.get(i).indexOf("{")).trim();
				if(css.trim().startsWith(selector) && css.trim().substring(selector.length()).trim().startsWith("{")){
					indexToReplace = i;
				}
			}
			
			if(indexToReplace > -1){
				// Inserting the new entry before removing the old one keeps it at the same
				// position, so the cascade order of the output does not change.
				miscEntries.insertElementAt(css, indexToReplace);
				miscEntries.remove(indexToReplace + 1);
			}else{
				miscEntries.add(css);
			}
		}else{
			miscEntries.add(css);
		}
	}
	
	public ArrayList<String> getStyleEntry(String selector){
		ArrayList<String> entries = new ArrayList<String>();
		for(String entry : miscEntries){
			if (entry.trim().startsWith(selector)){
				entries.add(entry);
			}
		}
		return entries;
	}
	
	/**
	 * Sets the scale
	 * @param scaleAmount
	 */
	public void setScale(double scaleAmount){
		this.scaleAmount=scaleAmount;
	}
	
	/**
	 * Returns the Stylesheet string - typically used for testing
	 * @return css string
	 */
	public String getStyleSheetString(){
		StringBuilder s=new StringBuilder();
		String f;String cf;
		for (int i=0; i<textAttributes.size(); i++){
			// Each set produces two rules: the full style, and a "cache_" variant that carries
			// only the font size.
			f=formatSet((SimpleAttributeSet)textAttributes.elementAt(i), true);
			cf=formatSet((SimpleAttributeSet)textAttributes.elementAt(i), false);
			// An attribute set with no attributes produces no rule, although its id was still
			// given out by addTextAttributes.
			if (!f.equals("")){
				s.append("\t.tech4learning_style"+i+f);
				s.append("\t.cache_tech4learning_style"+i+cf);
			}
		}
		for (int i=0; i<textAttributes.size(); i++){
			String a=formatAnchor(".tech4learning_style"+i, (SimpleAttributeSet)textAttributes.elementAt(i));
			if (!a.equals("")){
				s.append(a);
			}
		}
		// Hashtable key order is not insertion order, so the order of the table rules can vary.
		Enumeration e=tables.keys();
		while (e.hasMoreElements()){
			String t=(String)e.nextElement();
			TableAttributes a=(TableAttributes)tables.get(t);
			String bd=null;
			if (a.bd != null) bd=MiscAWT.RGBtoHex(a.bd);
			String bg=null;
			if (a.bg != null) bg=MiscAWT.RGBtoHex(a.bg);
			// The border width is scaled and rounded up, so a nonzero width never shrinks to 0px.
			// For example, a width of 1 at a scale of 0.5 gives 1px. A null width throws here.
			int b=(int)Math.ceil(scaleAmount*a.number.doubleValue());
			s.append("."+t+" {border-width: " +b +"px ;border-style:solid;");
			if (bd != null) s.append("border-color: #"+bd+";");
			if (bg != null) s.append("background-color: #"+bg+";");
			s.append("}"+lf);
		}
		
		for(int i = 0; i < miscEntries.size(); i++){
			s.append(miscEntries.get(i));
			s.append(lf);
		}
		return s.toString();
	}
	
	/**
	 * String that is the style sheet for an HTML page
	 * @return String cascading style sheet
	 */
	public String toString(){
		// An empty manager returns "" so that no empty style block is written.
		if (textAttributes.size()==0 && tables.size()==0 && miscEntries.size() == 0) return "";
		String s="";
		s+="<style type=\"text/css\">"+lf+"";
		s+="	<!--"+lf+"";


		s+=getStyleSheetString();
		
		// This list-indent rule always comes after the collected entries, so it overrides any
		// earlier ul/ol margin set with the same specificity.
		s+="ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }";
		s+=lf;
		
		s+="	-->"+lf+"";
		s+="</style>"+lf+"";
		return s;
	}
	
	private String formatSet(SimpleAttributeSet e, boolean allAttributes){
		if (e.getAttributeCount()<=0) return "";

		String style=" {";
		float sizeMultiplier=1f;
		if (allAttributes){
			String textAlign="left";
			Object obj=e.getAttribute(StyleConstants.Alignment);
			if (obj != null){
				int alignment=((Integer)obj).intValue();
				if (alignment==StyleConstants.ALIGN_CENTER) textAlign="center";
				else if (alignment==StyleConstants.ALIGN_JUSTIFIED) textAlign="justify";
				else if (alignment==StyleConstants.ALIGN_RIGHT) textAlign="right";
			}

			style+="text-align:"+textAlign+";";

			if (Boolean.TRUE.equals(e.getAttribute(BasicElement.Subscript))){
				style+="vertical-align:sub;";
				sizeMultiplier=BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
			} else if (Boolean.TRUE.equals(e.getAttribute(BasicElement.Superscript))){
				style+="vertical-align:super;";
				sizeMultiplier=BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
			}

			String fontFamily=BasicElement.DEFAULT_FONT_FAMILY;

			if (e.isDefined(BasicElement.FontFamily)){
				fontFamily=(String)e.getAttribute(BasicElement.FontFamily);
			}
			
			WebSafeFont webSafeFont=WebSafeFont.getWebSafeFont(fontFamily);

			// if that didn't work fall back to Arial
			if (webSafeFont==null) {
				webSafeFont=WebSafeFont.ARIAL;
			}

			
			String fontType=webSafeFont.getFontType();
			
			// The requested family comes first. The web-safe family is added only when its name
			// differs, so it is not repeated.
			style+="font-family:\""+fontFamily+"\"";
			if (!fontFamily.equals(webSafeFont.getFontFamily())){
				style+=",\""+webSafeFont.getFontFamily()+"\"";
			}

			// add the alternative font array

			String[] alts=webSafeFont.getHTMLAlternatives();
			if ( alts != null && alts.length > 0 ){
				for ( int i=0; i < alts.length; i++ ){
					style+=",\""+alts[i]+"\"";
				}
			}

			// The generic font type is always last in the list, so the browser falls back to it
			// only after every named family.
			style+=",\""+fontType+"\";";
		}
		
		/*
		 * Make sure to scale the font sizes if the scale is set
		 */
		int fontSize=(int)(12*scaleAmount);
		Object obj=e.getAttribute(BasicElement.FontSize);
		if (obj != null){
			// This rounds to the nearest pixel. For example, 14 × 1.0 × 1.5 + 0.5 = 21.5, which
			// gives 21px.
			fontSize=(int)(((Number)obj).floatValue()*sizeMultiplier*scaleAmount+.5);
		}
		style+="font-size:"+fontSize+"px;";

		if (allAttributes){
			String fontWeight="normal";
			obj=e.getAttribute(BasicElement.Bold);
			if (obj != null && ((Boolean)obj).booleanValue()){
				fontWeight="bold";
			}

			style+="font-weight:"+fontWeight+";";

			String fontStyle="normal";
			obj=e.getAttribute(BasicElement.Italic);
			if (obj != null && ((Boolean)obj).booleanValue()){
				fontStyle="italic";
			}

			style+="font-style:"+fontStyle+";";


			obj=e.getAttribute(BasicElement.Foreground);
			// Anything that is not a Color falls back to black rather than failing the cast.
			if (obj==null || !(obj instanceof Color)) obj=Color.black;
			String color=MiscAWT.RGBtoHex((Color)obj);

			style+="color:#"+color+";";

			String textDecoration="none";
			obj=e.getAttribute(BasicElement.Underline);
			if (obj != null && ((Boolean)obj).booleanValue()){
				textDecoration="underline";
			}

			style+="text-decoration:"+textDecoration+";";
		}
		style+="}"+lf+"";
		return style;
	}

	private String formatAnchor(String s, SimpleAttributeSet e){
		if (e.getAttributeCount()<=0) return "";
		String style="";
		String textDecoration="none";
		Hyperlink link=(Hyperlink)e.getAttribute(BasicElement.Hyperlink);
		if (link !=null && link.isUnderline()){
			textDecoration="underline";
		}
		// With a link color, the rule sets both the color and the decoration. Without one, it sets
		// only the decoration.
		if (link!=null && link.getColor() !=null){
			String a="#"+MiscAWT.RGBtoHex(link.getColor());
			style+="	"+s+" A {color:"+a+";text-decoration:"+textDecoration+";}"+lf+"";
			// Hover and active colors are derived from the link color. Visited reuses the link
			// color, so visited links look unchanged.
			if (hyperlinkColorStates){
				String h="#"+MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(link.getColor(), 2));
				String p="#"+MiscAWT.RGBtoHex(HTMLUtils.autoColorLink(link.getColor(), 0));
				style+="	"+s+" A:link {color:"+a+";}"+lf+"";
				style+="	"+s+" A:visited {color:"+a+";}"+lf+"";
				style+="	"+s+" A:hover {color:"+h+";}"+lf+"";
				style+="	"+s+" A:active {color:"+p+";}"+lf+"";	
			}
		} else if (link!=null){
			style+="	"+s+" A {text-decoration:"+textDecoration+";}"+lf+"";
		}

		return style;
	}

	/**
	 * Two sets count as equal when they produce the same CSS text and the same anchor rules.
	 * Attributes that formatSet and formatAnchor ignore therefore do not stop a set from being
	 * reused.
	 */
	private boolean setsEqual(SimpleAttributeSet a, SimpleAttributeSet b){
		String as=formatSet(a, true);
		String bs=formatSet(b, true);
		// The same placeholder selector is used for both sets, so only the rule bodies are
		// compared, not the class names.
		String aas=formatAnchor(".s", a);
		String bas=formatAnchor(".s", b);
		return (as.equals(bs) && aas.equals(bas));
	}

	String[] webSafe={"Arial", "Comic Sans MS", "Courier", "Georgia", "Times New Roman", "Trebuchet MS", "Verdana"};
	private String getWebSafeFont(String n, int ctr){
		// Gives up after three recursive shortenings and returns "Arial". The counter is
		// incremented after it is compared.
		if (ctr++==3 || n==null) return "Arial";
		WebSafeFont f=WebSafeFont.getWebSafeFont(n);
		if (f != null) return f.getFontName();
		int i=0; String lo; String ln;
		for (i=0; i<webSafe.length; i++){
			lo=webSafe[i].toLowerCase();
			ln=n.toLowerCase();
			if (lo.startsWith(ln)) return webSafe[i];
		}
		for (i=0; i<webSafe.length; i++){
			lo=webSafe[i].toLowerCase();
			ln=n.toLowerCase();
			if (lo.indexOf(ln)!=-1) return webSafe[i];
		}
		// Shortens the name before retrying. Names longer than 5 characters are cut to 5, names of
		// 2–4 characters lose one, and names of length 0–1 stay the same. For example, "Georg"
		// becomes "Geor".
		int trimLength=5;
		if (n.length()<=1) trimLength=n.length();
		else if (n.length()<5) trimLength = n.length()-1;
		return getWebSafeFont(n.substring(0, trimLength), ctr);
	}

	public void reset(){
		textAttributes.clear();
		tables.clear();
		rssTables.clear();
		miscEntries.clear();
	}
	
	
	
	public void addRSSFeed(String name, String link){
		rssTables.put(name, link);
	}
	
	public String getRSSHeaderString(){
		if (rssTables.size()==0) return "";
		StringBuffer sb=new StringBuffer();
		Enumeration e=rssTables.keys();
		while (e.hasMoreElements()){
			String name=(String)e.nextElement();
			String link=(String)rssTables.get(name);
			sb.append("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"");
			sb.append(name); sb.append("\" href=\"");
			sb.append(link);
			sb.append("\">");
			sb.append(lf);		
		}
		return sb.toString();
	}

	
	
	
	class TableAttributes{
		Color bg;
		Color bd;
		Number number;
		TableAttributes(Color bg, Color bd, Number n){
			this.bg=bg;
			this.bd=bd;
			number=n;
		}
	}

	
	/**
	 * Returns true if this Style sheet will automatically colour the link according to rollout states
	 * @return the hyperlinkColorStates
	 */
	public boolean isHyperlinkColorStates() {
		return hyperlinkColorStates;
	}

	/**
	 * Set to true to create the style sheet to automatically colour the link according to rollout states
	 * @param hyperlinkColorStates the hyperlinkColorStates to set
	 */
	public void setHyperlinkColorStates(boolean hyperlinkColorStates) {
		this.hyperlinkColorStates = hyperlinkColorStates;
	}

	/**
	 * <p>
	 * Adds a new css body style to match the given Paint
	 * </p> 
	 * <p>
	 * Defaults to the {@link Repeat#REPEAT} for the background
	 * </p> 
	 * 
	 * @param fillPaint the fill that is the background color for the slide
	 * @param backgroundImagePath the url of the background image, or null for none
	 * @param boundingRectangle - the bounds on which the paint fill is based, used to fill the multi stop gradient calculations
	 * 
	 */
	public void setBackground(Paint fillPaint, String backgroundImagePath, Rectangle2D boundingRectangle){
		this.setBackground(fillPaint , backgroundImagePath , boundingRectangle , Repeat.REPEAT );
	}
	
	
	/**
	 * <p>
	 * Adds a new css body style to match the given Paint
	 * </p> 
	 * 
	 * @param fillPaint the fill that is the background color for the slide
	 * @param backgroundImagePath the url of the background image, or null for none
	 * @param boundingRectangle - the bounds on which the paint fill is based, used to fill the multi stop gradient calculations
	 * @param backgroundRepeat the {@link Repeat} enumeration of css background repeat property values
	 * 
	 */
	public void setBackground(Paint fillPaint, String backgroundImagePath, Rectangle2D boundingRectangle, Repeat backgroundRepeat){
		this.setBackground(fillPaint , backgroundImagePath , boundingRectangle , backgroundRepeat , true , null, true);
	}
	
	
	/**
	 * <p>
	 * Adds a new css body style to match the given Paint
	 * </p> 
	 * 
	 * @param fillPaint the fill that is the background color for the slide
	 * @param backgroundImagePath the url of the background image, or null for none
	 * @param boundingRectangle - the bounds on which the paint fill is based, used to fill the multi stop gradient calculations
	 * @param backgroundRepeat the {@link Repeat} enumeration of css background repeat property values
	 * @param centerImageOnPage - center the background image instead of placing it at the top left
	 * @param id - an id to attach css to, or null for all pages
	 * @param addHTMLEntry - whether an html selector entry is added as well as the body entry
	 */
	public void setBackground(Paint fillPaint, String backgroundImagePath, Rectangle2D boundingRectangle, Repeat backgroundRepeat, boolean centerImageOnPage, String id, boolean addHTMLEntry){
		// Any exception, including a null fillPaint or bounds, is printed and ignored, and no
		// entry is added.
		try{
			LinefeedStringBuffer htmlStyle=new LinefeedStringBuffer();
			
			if(addHTMLEntry){
				if (id==null) htmlStyle.append("html {");
				else htmlStyle.append("html#"+id+" {");
	
				htmlStyle.append("  height: 100%;");
			}
			
			LinefeedStringBuffer bodyStyle=new LinefeedStringBuffer();
			if(id==null) bodyStyle.append("body {");
			else bodyStyle.append("body#"+id+" {");
			
			if (fillPaint instanceof Color){
				Color color=(Color)fillPaint;
				// Fully transparent colors are written as rgba, because a hex value would drop the
				// alpha.
				if (color.getAlpha()==0){
					if(addHTMLEntry) htmlStyle.append(" background: rgba(0,0,0,0);");
					bodyStyle.append(" background: rgba(0,0,0,0);");
				}else {
					if(addHTMLEntry) htmlStyle.append("  background: #"+MiscAWT.RGBtoHex((Color)fillPaint)+";");
					bodyStyle.append("  background: #"+MiscAWT.RGBtoHex((Color)fillPaint)+";");
				}
			}else{
				// fallback for gradient image or other fill
				if(addHTMLEntry) htmlStyle.append("  background: #FFFFFF;");
				bodyStyle.append("  background: #FFFFFF;");
			}
			
			if(backgroundImagePath != null){
				bodyStyle.append("  background-image: url('"+backgroundImagePath+"');");
				// If backgroundRepeat is null, this throws and is caught by the handler at the
				// end.
				bodyStyle.append("  background-repeat:"+backgroundRepeat.cssValue+";");
				if(centerImageOnPage)bodyStyle.append("  background-position:center;");
				else bodyStyle.append("  background-position:top left;");
			}
			
			if (fillPaint instanceof GradientPaintExt || fillPaint instanceof Color ){
				if (fillPaint instanceof GradientPaintExt){
					GradientPaintExt g=(GradientPaintExt)fillPaint;

					Point2D p1=g.getStart();
					Point2D p2=g.getEnd();
					Color[] c=g.getColors();
					float[] i=g.getIntervals();
					boolean cyclic=g.isCyclic();

					// The gradient's transform is applied to the endpoints in place, so the
					// percentages reflect the painted position.
					if (!g.getTransform().isIdentity()){
						p1=g.getTransform().transform(p1, p1);
						p2=g.getTransform().transform(p2, p2);
					}
					double angle=Math.atan2(p2.getY()-p1.getY(), p2.getX()-p1.getX());
					double deg=(angle*180d/Math.PI);
					// Positions are given as percentages of the bounds. For example, x=200 on a
					// width of 800 gives 25%. A zero width or height produces Infinity or NaN.
					double x1=100d*p1.getX()/boundingRectangle.getWidth();
					double y1=100d*p1.getY()/boundingRectangle.getHeight();

					double x2=100d*p2.getX()/boundingRectangle.getWidth();
					double y2=100d*p2.getY()/boundingRectangle.getHeight();


					String moz="  background-image: ";
					if (cyclic){
						moz+="-moz-repeating-linear-gradient( ";
					} else{
						moz+="-moz-linear-gradient( ";
					}
					// The angle is negated, since screen y grows downward while CSS angles run the
					// other way.
					moz+=""+(x1)+"% "+(y1)+"% "+(-deg)+"deg, ";

					// Stop positions are cumulative intervals divided by their total. For example,
					// intervals {1,3} place stops at 0%, 25% and 100%. The loop reads i[a-1] for
					// each color after the first, so intervals must have at least one entry fewer
					// than colors.
					float sum=0;
					for (int a=0; a < i.length; a++){
						sum+=i[a];
					}
					float progress=0;

					for (int a=0; a < c.length; a++){

						if (a==0){
							moz+=describeColor(c[a])+" 0%";
						} else{
							progress+=i[a-1];
							moz+=", "+describeColor(c[a])+" "+((progress/sum)*100f)+"%";
						}
					}
					moz+=");";


					String web="  background-image: -webkit-gradient(linear, ";
					// This syntax takes stop offsets as fractions from 0 to 1 rather than
					// percentages.
					web+=""+x1+"% "+y1+"%, "+x2+"% "+y2+"%, ";
					progress=0;
					for (int a=0; a < c.length; a++){

						if (a==0){
							web+="color-stop(0.0, "+describeColor(c[a])+")";
						} else{
							progress+=i[a-1];
							web+=", color-stop("+(progress/sum)+", "+describeColor(c[a])+")";
						}
					}
					web+=");";

					String ie="  filter:progid:DXImageTransform.Microsoft.Gradient(";
					String ie10 = " background-image: -ms-linear-gradient("; 
					double dx=Math.abs(p2.getX()-p1.getX());
					double dy=Math.abs(p2.getY()-p1.getY());
					// Chooses the horizontal type when the gradient runs more across than down.
					// Equal spans count as vertical.
					if (dx>dy) {
						ie+="GradientType=1,";
						ie10 += "left, ";
					}	// horizontal
					else {ie+="GradientType=0,";
						ie10 += "top, ";
					}

					/*
					 * The IE filter only takes a start and an end color
					 */
					ie+="StartColorStr='#"+MiscAWT.RGBtoHex(c[0])+"', ";
					ie+="EndColorStr='#"+MiscAWT.RGBtoHex(c[c.length-1])+"'";


					ie+=");";

					progress=0;
					for (int a=0; a < c.length; a++){

						if (a==0){
							ie10+=describeColor(c[a])+" 0%";
						}else{
							progress+=i[a-1];
							ie10+=", "+describeColor(c[a])+" "+((progress/sum)*100f)+"%";
						}
					}
					ie10+=");";

					bodyStyle.append(moz);
					bodyStyle.append(web);
					bodyStyle.append(ie);
					bodyStyle.append(ie10);
				}				

			}else{
				ErrorManager.printOnce("Cannot export to HTML fill type:"+fillPaint.getClass());
			}

			if(addHTMLEntry) htmlStyle.append("}");
			bodyStyle.append("}");

			// The html entry is added before the body entry, and without replacement, so repeated
			// calls add duplicate rules.
			if(addHTMLEntry) addStyleEntry(htmlStyle.toString());
			addStyleEntry(bodyStyle.toString());

		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private static String describeColor(Color c){
		int i=c.getRGB();
		// Colors that are not fully opaque are written as rgba, with alpha scaled to 0–1. For
		// example, alpha 128 gives about 0.502.
		if ((i>>24 & 0xFF)<255){// alpha background color!
			return "rgba("+((i >> 16) & 0xFF) +","+((i >> 8) & 0xFF) +","+(i & 0xFF)+","+(((i>>24) & 0xFF)/255f)+")";
		}
		return "rgb("+((i >> 16) & 0xFF) +","+((i >> 8) & 0xFF) +","+(i & 0xFF) +")";
	}
	
	/**
	 * Converts the style definitions in the css string passed in into a javascript-compatible data structure for use in generating alternate
	 * style sheets on the fly using JavasScript.
	 * <p>
	 * The data structure is as follows:
	 * <p>
	 * [['selector','properties list'],...,['selector','properties list']]
	 * @param css Styles
	 * @return javaScript-compatible data array representing style definitions
	 */
	public static String convertToJSArray(String css) {
		if(css==null || css.indexOf("{")==-1) return null;
		// Skips up to the first ">", which removes a leading style tag. If there is none, indexOf
		// returns -1 and the string is kept whole.
		css=css.substring(css.indexOf(">")+1);
		int l=css.length();
		for (int i=0; i<l; i++) {
			if(Character.isLetterOrDigit(css.charAt(i))) {
				// keep the character before the first name, e.g. the '.' of a class selector
				css=css.substring(Math.max(0, i-1));
				break;
			}
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		String s;
		String d;
		boolean f=false;
		int idx0, idx1;
		// Each "selector { body }" pair becomes one entry per comma-separated selector, all
		// sharing the same body. The loop stops at the first incomplete brace pair.
		while(css.length()>0) {
			idx0=css.indexOf("{");
			idx1=css.indexOf("}");
			if(idx0==-1 || idx1==-1) break;
			s=css.substring(0, idx0).trim();
			d=css.substring(idx0+1, idx1).trim();
			d=MiscIO.replaceText(d,"\n","",true);
			d=MiscIO.replaceText(d,"\r","",true);
			// Double and single quotes are escaped, so a property value containing either keeps
			// the single-quoted JS string intact.
			d=MiscIO.replaceText(d,"\"","\\\"",true);
			d=MiscIO.replaceText(d,"'","\\'",true);
			String[] selectors;
			if (s.indexOf(",")==-1) {
				selectors = new String[1];
				selectors[0]=s;
			} else selectors=s.split(",");
			for (int i=0; i<selectors.length; i++) {
				if(f) {
					buffer.append(",");
				}
				buffer.append("['" + selectors[i].trim() + "','" + d + "']");
				f=true;
			}
			css=css.substring(idx1+1);
		}
		buffer.append("]");
		return buffer.toString();
	}
	
	public static void main(String[] args){
		String css="<style type=\"text/css\">\n";
		css+="<!--\n";
		css+="	.tech4learning_style0 {text-align:left;font-family:\"Comic Sans MS\",\"Comic Sans MS\",cursive;font-size:32px;font-weight:normal;font-style:normal;color:000000;text-decoration:none;}\n";
		css+="	.cache_tech4learning_style0 {font-size:32px;}\n";	
		css+="html {\n"; 
		css+="  height: 100%;\n";
		css+="  background: #FFFFFF;\n";		
		css+="}\n";
		css+="\n";
		css+="ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }\n";
		css+="	-->\n";
		css+="</style>";
		System.out.println(StyleSheetManager.convertToJSArray(css));
	}
	
	
	
	 /**
	  * Simple internal class for Creating an Appendable StringBuffer that 
	  * adds a line feed/carriage return to the end of every append
	  *
	  */
	 private static class LinefeedStringBuffer implements Appendable{
		 private StringBuffer innerBuffer=new StringBuffer();
		 private String lf="\r\n";
		 
		 @Override
		 public Appendable append(CharSequence csq) throws IOException{
			 innerBuffer.append(csq);
			 innerBuffer.append(lf);
			 // Returns the inner buffer rather than this wrapper, so chained appends do not add
			 // line feeds.
			 return innerBuffer;
		 }

		 @Override
		 public Appendable append(char c) throws IOException{
			 innerBuffer.append(c);
			 innerBuffer.append(lf);
			 return innerBuffer;
		 }

		 @Override
		 public Appendable append(CharSequence csq, int start, int end)
				 throws IOException{
			 innerBuffer.append(csq, start, end);
			 innerBuffer.append(lf);
			 return innerBuffer;
		 }
		 
		@Override
		 public String toString(){
			 return innerBuffer.toString();
		 }
	 }
}
