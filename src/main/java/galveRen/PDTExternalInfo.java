/*
 * Keeps per-PDT editor preferences and a list of ignored validation issues in an XML file beside
 * the current PDT file, reading and rewriting it through a DOM held in _pdtExtraInfoDoc. Readers
 * reload the file first and return null when no document is available. Writers create an empty
 * skeleton when none is loaded, replace their own section with a freshly built one, and then write
 * the whole document back. The path comes from an explicit setting or, failing that, from the
 * current PDT's directory in DataStore; without either, nothing reaches disk.
 */
package galveRen;

import binTools.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import galveRen.validation.Validator;

/**
 * PDTExternalInfo
 * Contains preferences and ignored validation issues for this PDT 
 */
public class PDTExternalInfo 
{

	
	/**
	 * Joined to the current PDT's directory when no explicit path was set.
	 */
	private static final String PDT_EXTERNAL_INFO_FILE = "pdt_external_info.xml";
	private String _pdtExternalInfoDocPath;
	/**
	 * Shared by the readers and writers and kept between calls.
	 */
	private Document _pdtExtraInfoDoc;
	
	public static class ExternalPreferences {
		/**
		 * Stays false when the attribute is missing or any value other than "True" is stored.
		 */
		public boolean allowContinueOnCritical = false;
		
	}
	public PDTExternalInfo()	{
		
	}
	
	public void setPdtExternalInfoDocPath(String pdtDocPath){
		_pdtExternalInfoDocPath = pdtDocPath;
	}
	
	public String getPdtExternalInfoDocPath(){
		// An explicit path always wins; null comes back when there is no current PDT file or it
		// has no directory yet.
		if(_pdtExternalInfoDocPath!= null)
			return _pdtExternalInfoDocPath;
		//no file path for the current PDT
		if(DataStore.getInstance().getCurrentPdtFile() == null)
			return null;
		//the current PDT is new, so it doesn't have a directory path yet
		if(DataStore.getInstance().getCurrentPdtFile().getDirectoryPath() == null)
			return null; 
		return DataStore.getInstance().getCurrentPdtFile().getDirectoryPath() + File.separator + PDT_EXTERNAL_INFO_FILE;
	}
	
	public void loadPdtExternalInfoDoc() 
	{	
		try 
		{		
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// This feature makes parse reject any DOCTYPE, which lands in the catch below and only
			// prints a message.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
             DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

             String pdtExternalInfoFilePath = getPdtExternalInfoDocPath();
             
             File xmlFile = new File(pdtExternalInfoFilePath);    
             
             // If no external info file exist yet, drop the document of an earlier PDT (the path follows the current PDT)
             if (!(xmlFile.exists())) { _pdtExtraInfoDoc = null; return; }   // External info about the PDT will be set in the "writeXXX" function
             
             _pdtExtraInfoDoc = dBuilder.parse(xmlFile);                     
         }
		catch (Exception e) 
		{
			System.err.println("Failed to load the list of ignored issues: " + e.getMessage());
		}
	}
	
	private Document createEmptyPdtExternalFile()
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		// The caller assigns the returned document to the field.
		Document doc = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		if(dBuilder== null)
			System.err.println("Failed to create an empty document");

		//Create the empty XML document
		doc  = dBuilder.newDocument();	    
		// Skeleton: a PdtExtraInfo root holding an empty Preferences element and
		// Validation/IgnoredIssues, the paths the XPath queries in this class look for.
		Element extraInfoElement = doc.createElement("PdtExtraInfo");		
		doc.appendChild(extraInfoElement);	
		extraInfoElement.appendChild(doc.createElement("Preferences"));	
		Element validationElement = doc.createElement("Validation");		
		extraInfoElement.appendChild(validationElement);	
		validationElement.appendChild(doc.createElement("IgnoredIssues"));		
		return doc;
		
	}
	
	public ExternalPreferences loadExternalPreferences() throws Exception
	{
		
		loadPdtExternalInfoDoc();
		if(_pdtExtraInfoDoc== null)
			return null;
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
	    XPath xpath = xPathfactory.newXPath();
	    XPathExpression expr = null;
	    NodeList preferencesNodes = null;
	            
	    try {
	    	expr = xpath.compile("//PdtExtraInfo//Preferences");
	        preferencesNodes = (NodeList) expr.evaluate(_pdtExtraInfoDoc, XPathConstants.NODESET);
	     
	    } catch (XPathExpressionException e) {
	        e.printStackTrace();
            return null;
	    }
	    ExternalPreferences preferences = new ExternalPreferences();
	    // Zero or several Preferences nodes fall back to defaults; getAttribute returns an empty
	    // string when the attribute is absent, which yields false.
	    if(preferencesNodes.getLength()==1){
	    	
	    	if(preferencesNodes.item(0) instanceof Element){
	    		preferences.allowContinueOnCritical = ((Element) preferencesNodes.item(0)).getAttribute("AllowContinueOnCritical").equals("True");
	    	}
	    }	    
		return preferences;
	}
	public void writeExternalPreferencesXml(ExternalPreferences values)
	{
		if(values == null)
			return;
		
		if(_pdtExtraInfoDoc== null)
			_pdtExtraInfoDoc = createEmptyPdtExternalFile();
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
	    XPath xpath = xPathfactory.newXPath();
	    XPathExpression exprElementsContainer = null;
	    Node elementsContainer = null;
	    Element preferencesThatExist;
	    try {
	    	exprElementsContainer = xpath.compile("//PdtExtraInfo//Preferences");
	    	// A NODE evaluation with no match returns null, so a missing Preferences element also
	    	// takes the creation branch below.
	    	preferencesThatExist = (Element) exprElementsContainer.evaluate(_pdtExtraInfoDoc, XPathConstants.NODE);
	     
	    } catch (XPathExpressionException e) {
	        // No container for this Element, create it
	    	preferencesThatExist = null;
	    }
	    
	    if(preferencesThatExist == null){
	    	 // A new Preferences element is attached under the first PdtExtraInfo element found.
	    	 preferencesThatExist = _pdtExtraInfoDoc.createElement("Preferences");
	    	 try {
		    	exprElementsContainer = xpath.compile("//PdtExtraInfo");
		    	elementsContainer = (Element) exprElementsContainer.evaluate(_pdtExtraInfoDoc, XPathConstants.NODE);
		     
		    } catch (XPathExpressionException e) {
		        e.printStackTrace();
		        return;
		    }	    	
	    }
	    else{
	    	//replace the existing node with an empty node of the same name
            Element newNode = _pdtExtraInfoDoc.createElement(preferencesThatExist.getNodeName());
            // The old element is removed and a bare replacement is appended at the end of the same
            // parent, so any other attributes it carried are dropped.
            Node parentNode  =preferencesThatExist.getParentNode();
            parentNode.removeChild(preferencesThatExist);
            preferencesThatExist= newNode;
            elementsContainer = parentNode;
            
	    }
	    elementsContainer.appendChild(preferencesThatExist);
	    // Written as "True" or "False", the exact text loadExternalPreferences compares against.
	    preferencesThatExist.setAttribute("AllowContinueOnCritical", values.allowContinueOnCritical ? "True": "False");
	    writeExternalInfoXml();

	}
	/**
	 * Reads the list of ignored issues from the PDT external info XML 
	 * @return The ArrayList of ignored issues to be used for UI and validation 
	 */
	public ArrayList<Validator.Issue> getIgnoredIssuesList()
	{
		loadPdtExternalInfoDoc();
		if(_pdtExtraInfoDoc== null)
			return null;
		
		ArrayList<Validator.Issue> ignoredIssuesList = new ArrayList<Validator.Issue>();	
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
	    XPath xpath = xPathfactory.newXPath();
	    XPathExpression expr = null;
	    NodeList issueElements = null;
	            
	    try {
	    	// Only Issue tags nested in Element tags are read; the parent's Name attribute becomes
	    	// the issue's element, and the Issue's Message attribute becomes its basic message,
	    	// typed as a NOTIFICATION.
	    	expr = xpath.compile("//PdtExtraInfo/Validation/IgnoredIssues/Element/Issue");
	        issueElements = (NodeList) expr.evaluate(_pdtExtraInfoDoc, XPathConstants.NODESET);
	     
	    } catch (XPathExpressionException e) {
	        e.printStackTrace();
            return null;
	    }
	    	    
		for(int i=0; i<issueElements.getLength(); i++)
		{
			// Guards that keep the cast below to Element tags named Issue.
			if(issueElements.item(i).getNodeType() != Node.ELEMENT_NODE) { continue; } // Skip non-tags (spaces, words etc.)
			if(!issueElements.item(i).getNodeName().equals("Issue")) { continue; } // Only 'Issue' tags are expected
			Element issueElement = (Element) issueElements.item(i); 
			Validator.Issue ignoredIssue= new Validator.Issue(Validator.Issue.IssueType.NOTIFICATION, null);
			ignoredIssue.element = ((Element)issueElement.getParentNode()).getAttribute("Name");
			ignoredIssue.setBasicMessage(issueElement.getAttribute("Message"));
			ignoredIssuesList.add(ignoredIssue);
		}

	    return ignoredIssuesList;
	}
	
	
	/**
	 * Writes the ignoredIssuesList to the PDT External Info XML
	 * @param ignoredIssuesList An arraylist of ignored issues
	 */
	public void writeIgnoredIssuesXml(ArrayList<Validator.Issue> ignoredIssuesList)
	{
		// A null list writes nothing, while an empty list leaves an empty IgnoredIssues element,
		// clearing every stored issue.
		if(ignoredIssuesList== null)
			return;
		
		if(_pdtExtraInfoDoc== null)
			_pdtExtraInfoDoc = createEmptyPdtExternalFile();
		
		XPathFactory xPathfactory = XPathFactory.newInstance();
	    XPath xpath = xPathfactory.newXPath();
	    XPathExpression exprIgnoredIssues = null;
	    Node ignoredIssuesContainer = null;
	    
	    try {
	    	exprIgnoredIssues = xpath.compile("//PdtExtraInfo/Validation/IgnoredIssues");
	    	ignoredIssuesContainer = (Node) exprIgnoredIssues.evaluate(_pdtExtraInfoDoc, XPathConstants.NODE);
	     
	    } catch (XPathExpressionException e) {
	        e.printStackTrace();
            return;
	    }
	    
	    // If there is already an ignored issues section, clear it (this is how we clear old ignored issues which are no longer present in the list), 
	    if(ignoredIssuesContainer != null){
            //replace the existing node with an empty node of the same name
            Node newNode = _pdtExtraInfoDoc.createElement(ignoredIssuesContainer.getNodeName());
            Node parentNode  =ignoredIssuesContainer.getParentNode();
            parentNode.removeChild(ignoredIssuesContainer);
            // The fresh container is appended as the last child of Validation.
            parentNode.appendChild(newNode);
            ignoredIssuesContainer= newNode;
            
        }

	    // Messages are grouped by element name so each Element tag is written once; the tags come
	    // out in HashMap iteration order rather than list order, and duplicate messages are kept.
	    HashMap<String, ArrayList<String>> ignoreIssuesMap = new HashMap<String, ArrayList<String>>();
	    for(Validator.Issue ignoredIssue: ignoredIssuesList){
	    	ArrayList<String> messageList = ignoreIssuesMap.get(ignoredIssue.getElement());
	    	if(messageList == null)	{
	    		messageList = new ArrayList<String>();
	    		ignoreIssuesMap.put(ignoredIssue.getElement(), messageList);	    		
	    	}
	    	messageList.add(ignoredIssue.getBasicMessage());	    	
	    }
	   
	    // Append all ignored issues to the new 'ignored issues' element
		for (String key: ignoreIssuesMap.keySet())
		{
			Element elementNode = _pdtExtraInfoDoc.createElement("Element");
			elementNode.setAttribute("Name", key);		    	
			ignoredIssuesContainer.appendChild(elementNode);
			for(String message: ignoreIssuesMap.get(key))	{
				Element issueNode = _pdtExtraInfoDoc.createElement("Issue");
				issueNode.setAttribute("Message", message);
				elementNode.appendChild(issueNode);					
			}
		}	
		
		writeExternalInfoXml();
	}
	
	/**
	 * Exports the changes made to the current external info file
	 */
	public void writeExternalInfoXml()	{
		try {			
			String pdtExternalInfoDocPath = getPdtExternalInfoDocPath();
			// With no path, changes stay only in the in-memory document.
			if(pdtExternalInfoDocPath != null)
				Common.exportXmlDoc(_pdtExtraInfoDoc, pdtExternalInfoDocPath);
		}
		catch (TransformerException e) {
			// A TransformerException is rethrown as an unchecked UnsupportedOperationException, so
			// callers see a runtime failure.
			throw new UnsupportedOperationException("Failed to add to the list of ignored issues: " + e.getMessage());	
		}
	}

}
