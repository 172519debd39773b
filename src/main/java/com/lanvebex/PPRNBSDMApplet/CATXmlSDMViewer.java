/*
 * Displays a diagram in a scrollable view that keeps its aspect ratio, driven by an SDM engine,
 * and loads it either from a file URL or from XML messages. In file mode, initFromFile builds the
 * engine and view and reads the file at once. In message mode, init records the path, connection
 * and node, sets the engine's base URL to the connection's resource URI, builds the same view and
 * hands the node to processMessage. processMessage applies Properties children first and then runs
 * Event children through dispatchEvent, whose SetSDMDocument event replaces the shown document.
 * The init node is what setInCache saves and initFromCache replays.
 */
package com.lanvebex.PPRNBSDMApplet;

import com.lanvebex.PPRNBBaseApplet.interfaces.CATXmlAppletComponent;
import com.lanvebex.PPRNBBaseApplet.interfaces.CATXmlAppletConnection;
import com.lanvebex.catjsystem.CATXMLNode;

import ilog.views.IlvGrapher;
import ilog.views.IlvManagerView;
import ilog.views.awt.IlvScrollManagerView;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CATXmlSDMViewer extends CATXmlAppletComponent {
    @Override
	public String getPath() {
        return this._path;
    }
    
    /**
     * File mode: the engine gets no base URL and _path and _connection stay null, so getPath
     * returns null. The file is resolved against baseUrl, so "graphs/a.xml" lands under the base's
     * directory. Opening and closing the stream makes a missing file fail with an IOException
     * before the engine is given the address.
     */
    @Override
    public void initFromFile(URL baseUrl ,String fichier) {
        engine = new IlvSDMEngine();
        // Build the view.
        grapher = engine.getGrapher();
        mgrview = new IlvManagerView(grapher);
        mgrview.setKeepingAspectRatio(true);
        mgrview.setDoubleBuffering(true);
        IlvScrollManagerView scrmgrview = new IlvScrollManagerView(mgrview);
        this.setLayout(new BorderLayout(0, 0));
        this.add("Center", scrmgrview);
        // Load file.
        try {
			URL fileUrl= new URL(baseUrl,fichier);
			// Check that the file can be opened.
			fileUrl.openStream().close();
           System.out.println("FileURL="+fileUrl.toString());
        	engine.setXMLFile(fileUrl.toString());
            mgrview.fitTransformerToContent();
        } catch (IlvSDMException ex) {
            ex.printStackTrace();
        }catch (IOException e2) {
            e2.printStackTrace();
        } 
	 }
    
	/**
     *  init the Applet (component) with a tree
     *  @param graphSdmNode node holding the component name, the properties and the events
     */
    @Override
	public void init(CATXmlAppletConnection conn, CATXMLNode graphSdmNode) {
        // The component path is the connection's path plus this node's Name: path "/cmd" and Name
        // "graph" give "/cmd/graph". A missing Name leaves a trailing slash.
        String name = graphSdmNode.getAttr("Name", "");
        this._path =conn.getPath() + "/" + name;
        this._connection = conn;
        this._node = graphSdmNode;
        
         // creation du moteur SDM
        engine = new IlvSDMEngine();
       
        // Configuration
        System.out.println("Base document url="+ conn.getBaseDocument().toString());
        System.out.println("resource url="+ conn.getBaseResources());
       
        // The base URL is set before any stylesheet or document is read through this engine.
        engine.setBaseURL(conn.getBaseResources());
       
        // Build the view.
        grapher = engine.getGrapher();
        mgrview = new IlvManagerView(grapher);
        mgrview.setKeepingAspectRatio(true);
        mgrview.setDoubleBuffering(true);
        IlvScrollManagerView scrmgrview = new IlvScrollManagerView(mgrview);
        this.setLayout(new BorderLayout(0, 0));
        this.add("Center", scrmgrview);

      // The same node may carry Properties and a SetSDMDocument event, so the first document can
      // be shown during init.
      processMessage(graphSdmNode); 
    }

    /**
     * Initialize from data saved in cache
     */
    @Override
	public void initFromCache(CATXmlAppletConnection conn, Object cache) {
       // The cached object must be the CATXMLNode that setInCache stored. Passing it to init
       // rebuilds the engine and view and reapplies its properties and events.
       init(conn, (CATXMLNode)cache);
    }

    /**
     * Save info from this component in the cache
     */
    @Override
	public void setInCache(String path, Hashtable cache) {
        // Only a viewer built by init or initFromCache has a node to store. The entry overwrites
        // any earlier one under the same path.
        if (_node != null) cache.put(path, _node);
    }

    /**
     * Events are collected during the scan and dispatched only after it ends, so stylesheets from
     * a Properties child reach the engine before any document is loaded, whatever the child order.
     * Children with other tags are ignored.
     */
    @Override
	public void processMessage(CATXMLNode req) {
        if (req == null) return;
        
        Enumeration eChild = req.getChildren();
        Vector vEvent = null;
        while (eChild != null && eChild.hasMoreElements()) {
            CATXMLNode node = (CATXMLNode)eChild.nextElement();
            if (node.getTag().equals("Event")) {
                if (vEvent == null) vEvent = new Vector(3);
                vEvent.addElement(node);
            }
            else if (node.getTag().equals("Properties")) {
            	setSDMProperties(node);
            	// A Properties node without a StyleSheets child still reapplies the array kept
            	// from an earlier message.
            	if (stylesheets != null)
	                  try {
	  	                engine.setStyleSheets(stylesheets);
			        } catch (IlvSDMException ex) {
			                ex.printStackTrace();
			        }
            }
        }
    
        if (vEvent != null) {
            int size = vEvent.size();
            for (int index = 0; index < size; ++index) {
                CATXMLNode evt = (CATXMLNode)vEvent.elementAt(index);
                dispatchEvent(evt);
            }
        }
    }
    
    private void dispatchEvent(CATXMLNode evt) {
      // Only the SetSDMDocument type has an effect. An event without a Type reads as "null" and is
      // ignored, as is an event with no content.
      String etype = evt.getAttr("Type", "null");  
      System.out.println("CATSDMraphViewer dispatchEvent="+etype); 
      if (etype.equals("SetSDMDocument")) {
         String datas = evt.getContent();
         System.out.println("datas="+datas); 
         if (datas != null) {
             Cursor startCursor = this.getCursor();
             // The previous cursor is put back after a successful load and after either caught
             // exception.
             this.setCursor(_waitCursor);
             try {
             	System.out.println("StyleSheets="+engine.getStyleSheets());
              // Bytes are UTF-8, the XML default encoding that the engine reads them with.
              ByteArrayInputStream documentStream = new ByteArrayInputStream(datas.getBytes("UTF8"));
	              engine.readXML(documentStream);
	              mgrview.fitTransformerToContent();
	              System.out.println("StyleSheets="+engine.getStyleSheets());
	          } catch (IlvSDMException ex) {
	                  ex.printStackTrace();
	          }catch (IOException e2) {
	                  e2.printStackTrace();
	          } 
             this.setCursor(startCursor);
          } 
        }
    }
    
    private void setSDMProperties(CATXMLNode props) {
    	 Enumeration eSdmData = props.getChildren();
         while (eSdmData != null && eSdmData.hasMoreElements()) {
             CATXMLNode xsdmData = (CATXMLNode)eSdmData.nextElement();
             // A missing Nb gives a zero-length array, so the first entry throws and stylesheets
             // ends up empty. A non-numeric Nb throws before the array is replaced, so the old one
             // is kept. Each child has its own try, so one failing child does not stop the rest.
             String sNb = xsdmData.getAttr("Nb", "0");
             try { 
             	// Only a StyleSheets child replaces the array. If there are more entries than Nb,
             	// indexing throws and the entries filled so far are kept. If there are fewer,
             	// trailing slots stay null.
             	if (xsdmData.getTag().equals("StyleSheets")) {
                   stylesheets = new String[Integer.parseInt(sNb)];
                   Enumeration eChild = xsdmData.getChildren();
                   int i = 0;
                   while (eChild != null && eChild.hasMoreElements()) {
                     CATXMLNode style = (CATXMLNode)eChild.nextElement();
                     stylesheets[i] = style.getAttr("Name", "");
                     System.out.println("Add stylesheet["+i+"]="+ stylesheets[i]);
                     i++;
                   }
                } 
              } catch (Exception e) {
                   e.printStackTrace();
               }
         }
    }
    private Cursor _waitCursor = new Cursor(Cursor.WAIT_CURSOR);
   
    
    private String[]  stylesheets =null;
    private IlvGrapher grapher = null;
    private IlvManagerView mgrview = null;
    private IlvSDMEngine engine = null;
    
    private String _path = null; 
    private CATXmlAppletConnection _connection = null;
    /** The node that init built the viewer from, null in file mode. */
    private CATXMLNode _node = null;
    
}
