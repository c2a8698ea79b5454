/*
 * Produces an OPC package signature in two phases: getHash builds the XML-DSig SignedInfo and
 * returns a Base64 digest of its canonical form. sign rebuilds the same structures, wraps them
 * with the supplied signature value into a Signature element, and writes that element into the
 * package as a new signature part. Both phases run the same builders. These produce a package
 * object whose Manifest holds a digest Reference per package part, an object with signature
 * details, and XAdES signed properties for the first certificate of the chain; each is digested
 * into a Reference that SignedInfo lists. Because sign recomputes everything, the package, signing
 * time, reason and chain must stay unchanged between the two calls, or the signed digest will no
 * longer match. The DOM document serves as element factory throughout and only receives content in
 * sign.
 */
package com.selladex.doc.signing.watch.folder.office;

import com.selladex.doc.signing.watch.folder.constants.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.xml.security.c14n.Canonicalizer;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;
import org.openxml4j.opc.PackagePart;
import org.openxml4j.opc.PackagePartName;
import org.openxml4j.opc.PackagingURIHelper;
import org.openxml4j.opc.TargetMode;
import org.openxml4j.opc.signature.RelationshipTransform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one signing session: the same instance must serve getHash and then sign, since both read
 * its fields to rebuild identical content.
 */
public class OfficeSignature {
	/**
	 * Package whose parts are digested into the manifest; sign also adds the origin and signature
	 * parts to it and saves it.
	 */
	private org.openxml4j.opc.Package container;
	private List<X509Certificate> signerCertChain;
	/**
	 * Time text written verbatim into both the mdssi:Value of SignatureTime and the XAdES
	 * SigningTime; it is expected to follow the pattern stated in the mdssi:Format element.
	 */
	private String signingTime;
	/**
	 * Document used to create every element; sign appends the finished Signature as its root, so
	 * it must have no document element beforehand, since a DOM Document accepts only one.
	 */
	private Document doc;
	/**
	 * Optional; when null or empty the SignatureComments element is left out of the office object.
	 */
	private String signingReason;
	
	/**
	 * Stores the inputs without checking them; the chain's first certificate is treated as the
	 * signer's and must exist, or get(0) fails in the builders.
	 */
	public OfficeSignature(org.openxml4j.opc.Package container, Document doc, List<X509Certificate> signerCertChain, String signingTime) {
		this.container = container;
		this.doc = doc;
		this.signerCertChain = signerCertChain;
		this.signingTime = signingTime;
	}
	
	/**
	 * Call before getHash; changing it afterwards makes sign build a different office object than
	 * the one whose digest went into the returned hash.
	 */
	public void setSigningReason(String signingReason) {
		this.signingReason = signingReason;
	}
	
	/**
	 * Builds the three digested objects and their References, assembles SignedInfo, serializes it
	 * without XML declaration, and canonicalizes the bytes with inclusive Canonical XML 1.0
	 * without comments. It then returns the Base64 digest. None of the elements built here is
	 * attached to doc, so doc stays unchanged and sign can build fresh copies from the same
	 * fields.
	 */
	public String getHash() throws Exception {		
		Element idPackageObject = createIdPackageObject(container, doc, signingTime);
		Element idPackageObjectRef = createIdPackageObjectRef(doc, idPackageObject);

		Element idOfficeObject = createIdOfficeObject(doc, signingReason);
		Element idOfficeObjectRef = createIdOfficeObjectRef(doc, idOfficeObject);

		Element signedProperties = createSignedProperties(doc, signerCertChain, signingTime);
		Element signedPropertiesRef = createSignedPropsObjectRef(doc, signerCertChain, signedProperties);

		Element signedInfo = createSignedInfo(doc, idPackageObjectRef, idOfficeObjectRef, signedPropertiesRef);
	    // Output settings match the ones the Ref builders use, so SignedInfo goes through the same
	    // serialize-then-canonicalize path as the objects it refers to.
	    Transformer transformer = TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    
	      ByteArrayOutputStream objectOut = new ByteArrayOutputStream();
	      transformer.transform(new DOMSource(signedInfo), new StreamResult(objectOut));
	        
	        // canonicalize signedInfo
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	        // Canonicalizing the serialized bytes normalizes attribute order, quoting and
	        // empty-element form, so the digest depends on the XML content rather than on
	        // serializer details.
	        canonicalizer.canonicalize(objectOut.toByteArray(), out, false);
	        byte[] canonXmlBytes = out.toByteArray();
	        
	        MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
	        md.update(canonXmlBytes);
	        // The string later given to sign is written unchanged into SignatureValue, so it has
	        // to correspond to this digest of this SignedInfo.
	        String digest = Base64.getEncoder().encodeToString(md.digest());
	        return digest;
	}
	
	/**
	 * Creates the origin part, rebuilds the same objects and SignedInfo as getHash, and assembles
	 * the Signature element around signatureValue. It then stores that element as a new signature
	 * part linked from the origin part and returns the whole package saved to bytes.
	 */
	public byte[] sign(String signatureValue) throws Exception {	
		 // The origin part is created before the manifest is built; its name contains
		 // xmlsignatures, so the manifest loop skips it, and a .rels relationship whose Target
		 // contains xmlsignatures is dropped before digesting. This keeps the manifest equal to
		 // the one getHash digested.
		 URI defaultOriginPartURL = new URI("/_xmlsignatures/origin.sigs"); //$NON-NLS-1$
		 PackagePartName defaultOriginPartName = PackagingURIHelper.createPartName(defaultOriginPartURL);
	     // The origin part is linked from the package relationships; the signature part created
	     // later is in turn linked from the origin part.
	     PackagePart digSigOriginPart = container.createPart(defaultOriginPartName, "application/vnd.openxmlformats-package.digital-signature-origin"); //$NON-NLS-1$
	     container.addRelationship(digSigOriginPart.getPartName(), TargetMode.INTERNAL, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin"); //$NON-NLS-1$

		Element idPackageObject = createIdPackageObject(container, doc, signingTime);
		Element idPackageObjectRef = createIdPackageObjectRef(doc, idPackageObject);
	
		Element idOfficeObject = createIdOfficeObject(doc, signingReason);
		Element idOfficeObjectRef = createIdOfficeObjectRef(doc, idOfficeObject);

		Element signedProperties = createSignedProperties(doc, signerCertChain, signingTime);
		Element signedPropertiesRef = createSignedPropsObjectRef(doc, signerCertChain, signedProperties);
	
		// KeyInfo is built only here, not in getHash, because SignedInfo holds no Reference to it
		// and so the digest does not depend on it.
		Element keyInfo = createKeyInfo(doc, signerCertChain);
		
		// SignedInfo is rebuilt from the same inputs as in getHash so that its canonical form, and
		// thus its digest, is the one the given signature value belongs to.
		Element signedInfo = createSignedInfo(doc, idPackageObjectRef, idOfficeObjectRef, signedPropertiesRef);

		// signatureValue is inserted as text with no decoding or check.
		Element sigValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignatureValue");
	    sigValue.appendChild(doc.createTextNode(signatureValue));
	    
	    // QualifyingProperties points at the Signature by its Id, and the signed properties
	    // element digested into signedPropertiesRef goes inside it unchanged, so the stored copy
	    // still matches that digest.
	    Element qualifyingProps = doc.createElementNS(Constant.XAdES_NS, "xd:QualifyingProperties");
	    qualifyingProps.setAttribute("Target", "#idPackageSignature");
	    qualifyingProps.appendChild(signedProperties);
	    Element qualifyingPropsObject = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Object");
	    qualifyingPropsObject.appendChild(qualifyingProps);

	    // create the Signature element in XML DOM
	    Element signature = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Signature");
	    // The Id must stay idPackageSignature because the Target attributes of
	    // QualifyingProperties and of both SignatureProperty elements refer to it as
	    // #idPackageSignature.
	    signature.setAttribute("Id", "idPackageSignature");
	    // Children follow the order XML-DSig requires: SignedInfo, SignatureValue, KeyInfo, then
	    // the Object elements.
	    signature.appendChild(signedInfo);
	    signature.appendChild(sigValue);
	    signature.appendChild(keyInfo);
	    signature.appendChild(idPackageObject);
	    signature.appendChild(idOfficeObject);
	    signature.appendChild(qualifyingPropsObject);

		// add signature to the document
		doc.appendChild(signature);
		
	    // create signature part from the refreshed document
		Transformer trans;
    	// The whole document, now holding only the Signature, is serialized with its XML
    	// declaration, standalone set and no indentation; these bytes become the signature part
    	// content.
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
    	trans = TransformerFactory.newInstance().newTransformer();
    	trans.setOutputProperty(OutputKeys.INDENT, "no");
    	trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
    	trans.transform(new DOMSource(doc), new StreamResult(bout));
    	
    	// create signature part
    	UUID uuid = UUID.randomUUID();
        // A random UUID names each signature part, e.g. /_xmlsignatures/ followed by the UUID and
        // .xml, so names differ between signatures.
        String signaturePartURI = "/_xmlsignatures/" + uuid.toString() + ".xml"; //$NON-NLS-1$
        PackagePart digitalSignatureSignaturePart = container.createPart(PackagingURIHelper.createPartName(signaturePartURI), "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml", bout); //$NON-NLS-1$

        // create relationship
        digSigOriginPart.addRelationship(digitalSignatureSignaturePart.getPartName(), TargetMode.INTERNAL, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
       
        // The package, now holding the origin part, signature part and both relationships, is
        // saved to memory and returned as bytes; the caller decides where to write them.
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        container.save(fout);
        return fout.toByteArray();
	}
	
	/**
	 * Builds the Object with Id idPackageObject: a Manifest with one Reference per part outside
	 * docProps and xmlsignatures, followed by SignatureProperties carrying the signing time.
	 * Relationship parts are digested after filtering, the relationship transform and
	 * canonicalization; other parts are digested as raw bytes.
	 */
	private Element createIdPackageObject(org.openxml4j.opc.Package container, Document doc, String time) throws Exception {
		Element object = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Object");
		object.setAttribute("Id", "idPackageObject");
		Element manifest = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Manifest");   
		
        ArrayList<PackagePart> packagePartArrayList = container.getParts(); 
             
        // go through all package parts and calculate digest for all that are not xmlsignatures or docProps directory
        for(PackagePart packagePart : packagePartArrayList) {
        	// The test is a substring match on the whole part name, so /docProps/core.xml and
        	// /_xmlsignatures/origin.sigs are skipped, as is any part with either word anywhere in
        	// its name.
        	if(packagePart.getPartName().getName().contains("docProps") || //$NON-NLS-1$
       		   packagePart.getPartName().getName().contains("xmlsignatures")) //$NON-NLS-1$
       		    continue;
        	
        	// The stream is read in either branch and closed once that part's Reference has been
        	// added.
        	InputStream is = packagePart.getInputStream();        	
        	if(packagePart.isRelationshipPart()) {        		
        		
        		// create DOM model out of the source, without DTDs or external entities
        		SAXReader docReader = new SAXReader();
        		docReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        		docReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		docReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        		org.dom4j.Document doc4jRet = docReader.read(is);
      
        		//if relationship part is for _rels/.rels - remove all relationships for docProps and xmlsignatures
        		if(packagePart.getPartName().getName().equals("/_rels/.rels")) { //$NON-NLS-1$        		
        			// Relationships are removed from the parsed copy only; the part in the package
        			// keeps them. Example: with rId1 targeting docProps/core.xml and rId2
        			// targeting word/document.xml, only rId2 remains to be digested.
        			org.dom4j.Element root = doc4jRet.getRootElement();
        			List elements = root.elements();
        			for (int i = 0; i < elements.size(); i++) {       
        	            org.dom4j.Element elem = (org.dom4j.Element) elements.get(i);
        	            	if(elem.attributeValue("Target").contains("docProps") || elem.attributeValue("Target").contains("xmlsignatures"))  //$NON-NLS-1$  //$NON-NLS-2$
        	            		elem.detach();
        			}
        		}        		
        		        		
        		//get relationship ids to include in transform
    			List<String> relIdsToInclude = new ArrayList<String>();
    			// Ids are read after the removal above, so each remaining relationship gets a
    			// RelationshipReference and the removed ones are left out of the transform list.
    			org.dom4j.Element relationshipsElem = doc4jRet.getRootElement();	        
    			List relationshipElem = relationshipsElem.elements();
    			for (int i = 0; i < relationshipElem.size(); i++) {       
    	            org.dom4j.Element rel = (org.dom4j.Element) relationshipElem.get(i);	               
    	            relIdsToInclude.add(rel.attributeValue("Id"));
    			}
    			       		    			
        		// transform part using relationship encoding
        		org.dom4j.Document doc4jTra = RelationshipTransform.DoRelationshipTransform(doc4jRet, null, null);
        		        		        		
        		// transform dom4j to docW3C document
        		DOMWriter dw = new DOMWriter(); 
                // DOMWriter turns the dom4j result into a W3C DOM so the same Transformer and
                // Canonicalizer path as the other digests can be used.
                Document docRes = dw.write(doc4jTra);
              
		        Transformer transformer = TransformerFactory.newInstance().newTransformer();
		        ByteArrayOutputStream objectOut = new ByteArrayOutputStream();
		        // Serialized with default transformer settings, unlike the Ref builders; the
		        // canonicalization that follows drops any XML declaration before digesting.
		        transformer.transform(new DOMSource(docRes.getDocumentElement()), new StreamResult(objectOut));
		        
                // canonicalize element xml
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                canonicalizer.canonicalize(objectOut.toByteArray(), out, false);
                byte[] canonXmlBytes = out.toByteArray();
                
                // restore the leading "/" of the main part targets
                String xml = new String(canonXmlBytes);
                // Each replacement prefixes a slash to the main part target wherever that text
                // occurs, e.g. Target="word/document.xml" becomes Target="/word/document.xml"; the
                // digest below is taken over this edited text, not over canonXmlBytes.
                xml = xml.replaceAll("word/document.xml", "/word/document.xml");	  //$NON-NLS-1$ //$NON-NLS-2$
                xml = xml.replaceAll("xl/workbook.xml", "/xl/workbook.xml");	//$NON-NLS-1$ //$NON-NLS-2$
                xml = xml.replaceAll("ppt/presentation.xml", "/ppt/presentation.xml");	//$NON-NLS-1$ //$NON-NLS-2$
                        
                // digest transformed part
        		MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
     	        md.update(xml.getBytes());
     	        String digest = Base64.getEncoder().encodeToString(md.digest());
     	       
     	        // create mdssi transform elements for each included relationship
     	        Element transformRel = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Transform");
     			transformRel.setAttribute("Algorithm", "http://schemas.openxmlformats.org/package/2006/RelationshipTransform");
     			for(int i=0; i < relIdsToInclude.size(); i++) {
     				// relationship reference element
     				Element relRef = doc.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "RelationshipReference");
     				relRef.setPrefix("mdssi");
     				relRef.setAttribute("SourceId", relIdsToInclude.get(i));
     				// The mdssi namespace is declared on each RelationshipReference itself, since
     				// no enclosing element declares it.
     				relRef.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mdssi", "http://schemas.openxmlformats.org/package/2006/digital-signature");
     				transformRel.appendChild(relRef);     	        	        
     			}
     			
     			// The relationship transform is appended first and this one second, in the order
     			// the part was processed above.
     			Element transformAlg = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Transform");
     			transformAlg.setAttribute("Algorithm", Constant.CAN_ALGO);     			     			
     			
     			Element transforms = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Transforms");    			
     			transforms.appendChild(transformRel);
     			transforms.appendChild(transformAlg);
     			
     			Element digestMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestMethod");
     			digestMethod.setAttribute("Algorithm", Constant.DIGEST_ALGO);
     			
     			Element digestValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestValue");
     			digestValue.appendChild(doc.createTextNode(digest));
     			
     			Element reference = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Reference");
     			// The URI joins the part name with the relationships content type, e.g.
     			// /_rels/.rels?ContentType= followed by that type.
     			reference.setAttribute("URI", packagePart.getPartName().getName() + "?ContentType=" + "application/vnd.openxmlformats-package.relationships+xml");
     			reference.appendChild(transforms);
     			reference.appendChild(digestMethod);
     			reference.appendChild(digestValue);
     			
     			manifest.appendChild(reference);  
     			    			     			
        	}else {
        		// digest normal parts of the package    	        
        		byte[] bytes = IOUtils.toByteArray(is);
        		MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
             	md.update(bytes);
             	String digest = Base64.getEncoder().encodeToString(md.digest());
    			
             	Element digestMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestMethod");
    			digestMethod.setAttribute("Algorithm", Constant.DIGEST_ALGO);
    			
    			Element digestValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestValue");
    			digestValue.appendChild(doc.createTextNode(digest));
    			
    			Element reference = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Reference");
    			// Here the content type comes from the part itself, e.g.
    			// /word/document.xml?ContentType= followed by the type the package records for it.
    			reference.setAttribute("URI", packagePart.getPartName().getName() + "?ContentType=" + packagePart.getContentType());
    			reference.appendChild(digestMethod);
    			reference.appendChild(digestValue);
    			
    			manifest.appendChild(reference);  
        	}        	
        	is.close();
        }        
        
        // The Manifest is appended before SignatureProperties, and createIdPackageObjectRef
        // digests the object with its children in this order.
        object.appendChild(manifest); 
        
        // create format element (format of the signing time)
        Element format = doc.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Format");
        format.setPrefix("mdssi");
        format.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mdssi", "http://schemas.openxmlformats.org/package/2006/digital-signature");
        // The Format text is fixed; the Value below takes the time text unchanged, with no check
        // that it fits this pattern.
        format.appendChild(doc.createTextNode("YYYY-MM-DDThh:mm:ssTZD"));
        
        // create value element holding the signing time
        Element value = doc.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "Value");	
        value.setPrefix("mdssi");
        value.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mdssi", "http://schemas.openxmlformats.org/package/2006/digital-signature");
        value.appendChild(doc.createTextNode(time));
        
        // create signature time element
        Element sigTime = doc.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "SignatureTime");		
        sigTime.setPrefix("mdssi");
        sigTime.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:mdssi", "http://schemas.openxmlformats.org/package/2006/digital-signature");
        sigTime.appendChild(format);
        sigTime.appendChild(value);
        
        // create signature property element
        Element sigProperty = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignatureProperty");
        // Id and Target are fixed strings; Target must match the Signature Id set in sign.
        sigProperty.setAttribute("Id", "idSignatureTime");
        sigProperty.setAttribute("Target", "#idPackageSignature");
        sigProperty.appendChild(sigTime);
        
        // create signature properties
        Element sigProperties = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignatureProperties");
        sigProperties.appendChild(sigProperty);
        
        // add properties to idPackageObject
        object.appendChild(sigProperties);       
		
        return object;
	}
	
	/**
	 * Serializes the package object without XML declaration, canonicalizes and digests it, and
	 * wraps the Base64 result in a Reference to #idPackageObject with the Object type. The element
	 * is digested before it is placed in Signature, so any later change to it would break the
	 * match.
	 */
	private Element createIdPackageObjectRef(Document doc, Element idPackgObject) throws Exception {
		// serialize the idPackageObject
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        
        ByteArrayOutputStream objectOut = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(idPackgObject), new StreamResult(objectOut));
 
        // canonicalize the idPackageObject
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        canonicalizer.canonicalize(objectOut.toByteArray(), out, false);
        byte[] canonXmlBytes = out.toByteArray();
        
        MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
        md.update(canonXmlBytes);
        String digest = Base64.getEncoder().encodeToString(md.digest());
        
		// create digest method and digest value
		Element digestMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestMethod");
		digestMethod.setAttribute("Algorithm", Constant.DIGEST_ALGO);
		Element digestValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestValue");
		digestValue.appendChild(doc.createTextNode(digest));
		
		// create reference element
		Element idPackgObjectRef = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Reference");
		// The URI must match the Id set in createIdPackageObject.
		idPackgObjectRef.setAttribute("URI", "#idPackageObject");
		idPackgObjectRef.setAttribute("Type", "http://www.w3.org/2000/09/xmldsig#Object");
		idPackgObjectRef.appendChild(digestMethod);
		idPackgObjectRef.appendChild(digestValue);
		return idPackgObjectRef;
	}
	
	/**
	 * Builds the Object with Id idOfficeObject holding one SignatureProperty with SignatureInfoV1:
	 * optional SignatureComments, then SignatureType and ManifestHashAlgorithm.
	 * ManifestHashAlgorithm names the same algorithm as the manifest DigestMethod entries.
	 */
	private Element createIdOfficeObject(Document doc, String signingReason) throws Exception {
		// create signature comments, manifest hash algorithm and signature type
		Element signatureComments = doc.createElementNS("http://schemas.microsoft.com/office/2006/digsig", "SignatureComments");
		signatureComments.appendChild(doc.createTextNode(signingReason));
		Element manifestHashalgo = doc.createElementNS("http://schemas.microsoft.com/office/2006/digsig", "ManifestHashAlgorithm");
		manifestHashalgo.appendChild(doc.createTextNode(Constant.DIGEST_ALGO));
		Element signatureType = doc.createElementNS("http://schemas.microsoft.com/office/2006/digsig", "SignatureType");
		signatureType.appendChild(doc.createTextNode("1"));
		Element sigInfoV1 = doc.createElementNS("http://schemas.microsoft.com/office/2006/digsig", "SignatureInfoV1");
		// comments are only added when a signing reason is given
		if(signingReason != null && !signingReason.equals(""))
			sigInfoV1.appendChild(signatureComments);   
		sigInfoV1.appendChild(signatureType);
		sigInfoV1.appendChild(manifestHashalgo);
		
		// create signature property
		Element sigProp = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignatureProperty");
		sigProp.setAttribute("Id", "idOfficeV1Details");
		sigProp.setAttribute("Target", "#idPackageSignature");
		sigProp.appendChild(sigInfoV1);
		
		// create signature properties
		Element sigProps = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignatureProperties");
		sigProps.appendChild(sigProp);
		
		// create object element
		Element object = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Object");
		object.setAttribute("Id", "idOfficeObject");
		object.appendChild(sigProps);
		return object;
	}
	
	/**
	 * Applies the same serialize, canonicalize and digest steps as createIdPackageObjectRef to the
	 * office object and points the Reference at #idOfficeObject; it reads no instance state.
	 */
	public static Element createIdOfficeObjectRef(Document doc, Element idOfficeObject) throws Exception {
		// serialize the idOfficeObject
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        
        ByteArrayOutputStream objectOut = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(idOfficeObject), new StreamResult(objectOut));
 
        // canonicalize the idOfficeObject
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        canonicalizer.canonicalize(objectOut.toByteArray(), out, false);
        byte[] canonXmlBytes = out.toByteArray();
        
        MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
        md.update(canonXmlBytes);
        String digest = Base64.getEncoder().encodeToString(md.digest());
        
		// create digest method and digest value
		Element digestMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestMethod");
		digestMethod.setAttribute("Algorithm", Constant.DIGEST_ALGO);
		Element digestValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestValue");
		digestValue.appendChild(doc.createTextNode(digest));
		
		// create reference element
		Element idOfficeObjectRef = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Reference");
		idOfficeObjectRef.setAttribute("URI", "#idOfficeObject");
		idOfficeObjectRef.setAttribute("Type", "http://www.w3.org/2000/09/xmldsig#Object");
		idOfficeObjectRef.appendChild(digestMethod);
		idOfficeObjectRef.appendChild(digestValue);
		return idOfficeObjectRef;
	}
	
	/**
	 * Builds XAdES SignedProperties for the first certificate of the chain: signing time, then
	 * SigningCertificate with the certificate digest and issuer/serial, then an implied signature
	 * policy. Only element 0 is read, and an empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private Element createSignedProperties(Document doc, List<X509Certificate> signerCertChain, String signingTime) 
			throws Exception {
		// calculate digest of the signer certificate    
		MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
        // getEncoded yields the DER encoding, the same bytes createKeyInfo stores in Base64, so
        // this digest covers the certificate as placed in KeyInfo.
        md.update(signerCertChain.get(0).getEncoded());
        String digest = Base64.getEncoder().encodeToString(md.digest());
		
		// create digest method and digest value
        Element digestMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestMethod");
        digestMethod.setAttribute("Algorithm", Constant.DIGEST_ALGO);
        Element digestValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestValue");
        digestValue.appendChild(doc.createTextNode(digest));
        
        // create certificate digest
        Element certDigest = doc.createElementNS(Constant.XAdES_NS, "xd:CertDigest");
        certDigest.appendChild(digestMethod);
        certDigest.appendChild(digestValue);
       
        // create issuer serial number
        Element issuerName = doc.createElementNS(Constant.W3C_XML_SIG_NS, "X509IssuerName");
        // The issuer name comes from getIssuerDN().getName(), and BigInteger.toString writes the
        // serial number in decimal, e.g. serial 0x1F appears as 31.
        issuerName.appendChild(doc.createTextNode(signerCertChain.get(0).getIssuerDN().getName()));
        Element serialNo = doc.createElementNS(Constant.W3C_XML_SIG_NS, "X509SerialNumber");
        serialNo.appendChild(doc.createTextNode(signerCertChain.get(0).getSerialNumber().toString()));
        Element issuerSerial = doc.createElementNS(Constant.XAdES_NS, "xd:IssuerSerial");
        issuerSerial.appendChild(issuerName);
        issuerSerial.appendChild(serialNo);
        
        // create certificate element
        Element cert = doc.createElementNS(Constant.XAdES_NS, "xd:Cert");
        cert.appendChild(certDigest);
        cert.appendChild(issuerSerial);
        
        // create signing certificate element
        Element signingCert = doc.createElementNS(Constant.XAdES_NS, "xd:SigningCertificate");
        signingCert.appendChild(cert);
        
        // create signature policy implied
        Element signaturePolicyImplied = doc.createElementNS(Constant.XAdES_NS, "xd:SignaturePolicyImplied");
        Element signaturePolicyIdentifier = doc.createElementNS(Constant.XAdES_NS, "xd:SignaturePolicyIdentifier");
        signaturePolicyIdentifier.appendChild(signaturePolicyImplied);
        
	    // create signed signature properties
	    Element sigTime = doc.createElementNS(Constant.XAdES_NS, "xd:SigningTime");
	    sigTime.appendChild(doc.createTextNode(signingTime));
	    
	    // Children are appended as SigningTime, SigningCertificate, SignaturePolicyIdentifier, the
	    // sequence XAdES defines for SignedSignatureProperties.
	    Element signedSigProps = doc.createElementNS(Constant.XAdES_NS, "xd:SignedSignatureProperties");
	    signedSigProps.appendChild(sigTime);
	    signedSigProps.appendChild(signingCert);
	    signedSigProps.appendChild(signaturePolicyIdentifier);
	    
	    // and finally...signed properties
	    Element signedProps = doc.createElementNS(Constant.XAdES_NS, "xd:SignedProperties");
	    signedProps.setAttribute("Id", "idSignedProperties");
	    // Declares the XML-DSig namespace as default on this element, covering the unprefixed
	    // DigestMethod, DigestValue, X509IssuerName and X509SerialNumber inside it.
	    signedProps.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", Constant.W3C_XML_SIG_NS);
	    signedProps.appendChild(signedSigProps);
	    return signedProps;
	}
	
	/**
	 * Digests the signed properties in the same way as the other Ref builders, but adds a
	 * Transforms list holding the canonicalization transform and types the Reference as XAdES
	 * SignedProperties.
	 */
	public static Element createSignedPropsObjectRef(Document doc, List<X509Certificate> chain, Element signedProperties) throws Exception {
		// serialize the signedProps object
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        
        ByteArrayOutputStream objectOut = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(signedProperties), new StreamResult(objectOut));
       
        // canonicalize signedProps
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer canonicalizer = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        canonicalizer.canonicalize(objectOut.toByteArray(), out, false);
        byte[] canonXmlBytes = out.toByteArray();
        
        MessageDigest md = MessageDigest.getInstance(Constant.HASH_ALGO);
        md.update(canonXmlBytes);
        String digest = Base64.getEncoder().encodeToString(md.digest());
        
    	// create digest method and digest value
		Element digestMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestMethod");
		digestMethod.setAttribute("Algorithm", Constant.DIGEST_ALGO);
		Element digestValue = doc.createElementNS(Constant.W3C_XML_SIG_NS, "DigestValue");
		digestValue.appendChild(doc.createTextNode(digest));
		
		// transforms
		// create canonicalization transform
		Element trannformAlg = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Transform");
		trannformAlg.setAttribute("Algorithm", Constant.CAN_ALGO);
	    
	    // create transforms with content
		Element transforms = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Transforms");
		transforms.appendChild(trannformAlg);
   
	    // create reference element with transforms, digest method, digest value
		Element signedPropsRef = doc.createElementNS(Constant.W3C_XML_SIG_NS, "Reference");
		// The URI must match the Id set in createSignedProperties.
		signedPropsRef.setAttribute("URI", "#idSignedProperties");
		signedPropsRef.setAttribute("Type", "http://uri.etsi.org/01903#SignedProperties");
		signedPropsRef.appendChild(transforms);
		signedPropsRef.appendChild(digestMethod);
		signedPropsRef.appendChild(digestValue);
		return signedPropsRef;
	}
	
	/**
	 * Puts the Base64 DER encoding of the first certificate into KeyInfo/X509Data; the other
	 * certificates of the chain are not included.
	 */
	private Element createKeyInfo(Document doc, List<X509Certificate> signerCertChain) throws Exception {
		Element x509Data = doc.createElementNS(Constant.W3C_XML_SIG_NS, "X509Data");
		Element x509Cert = doc.createElementNS(Constant.W3C_XML_SIG_NS, "X509Certificate");
		x509Cert.appendChild(doc.createTextNode(Base64.getEncoder().encodeToString(signerCertChain.get(0).getEncoded())));
        x509Data.appendChild(x509Cert);
		
        Element keyInfo = doc.createElementNS(Constant.W3C_XML_SIG_NS, "KeyInfo");
        keyInfo.appendChild(x509Data);
		return keyInfo;
	}
	
	/**
	 * Orders SignedInfo as XML-DSig requires: CanonicalizationMethod, SignatureMethod, then the
	 * package, office and signed-properties References. getHash digests this exact order, so
	 * changing it here changes the hash for both calls.
	 */
	private Element createSignedInfo(Document doc, Element idPackgObjectRef, Element idOfficeObjectRef, Element signedPropertiesRef) throws Exception {
		// create signed info element with its methods and references
	    Element canMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "CanonicalizationMethod");
	    canMethod.setAttribute("Algorithm", Constant.CAN_ALGO);
	    Element sigMethod = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignatureMethod");
	    sigMethod.setAttribute("Algorithm", Constant.SIG_ALGO);
 
	    
	    Element signedInfo = doc.createElementNS(Constant.W3C_XML_SIG_NS, "SignedInfo");
	    signedInfo.appendChild(canMethod);
	    signedInfo.appendChild(sigMethod);	  
	    signedInfo.appendChild(idPackgObjectRef);  
	    
	    signedInfo.appendChild(idOfficeObjectRef);
	    signedInfo.appendChild(signedPropertiesRef);
	    return signedInfo;
	}
	
}
