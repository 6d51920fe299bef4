/*
 * Builds XML request documents from an AuaKuaParameters object, posts them over HTTPS and wraps
 * the outcome in an AuaKuaResponse whose status comes from AuaKuaResponseCodes. Either constructor
 * turns its configuration into a Properties object, which supplies the target URLs, the
 * certificate path, the shared key, an optional header and the timeout. DoDemoAuth always, and
 * doAUTH and doKYC for one SERTYPE value, generate a fresh session key, wrap it with the
 * certificate's public key, and GCM-encrypt an inner XML body and its digest using an IV and AAD
 * cut from the shared timestamp field. Every public request method ends in postRequest, which
 * passes the whole XML through PayloadEncryptor.encrypt before sending. Each of those methods
 * turns every exception into a status on the returned response instead of throwing it.
 */
package com.evmevel.zenx.gateway.api.sdk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Auth request and response
 */
public class Authentication {

    /**
     * Per-instance formatter whose pattern comes from unscrambleString. doKYC, doAUTH and
     * DoDemoAuth reuse it to refresh timestamp at the start of each request, so the request XML
     * and the cipher inputs share one value.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat(
            AuaKuaParameters.unscrambleString(""));
    /**
     * Set once at construction and overwritten at the start of doKYC, doAUTH and DoDemoAuth.
     * buildRequestXml and buildSessionXml write it into a root attribute, and the GCM helpers
     * derive their IV and AAD from its bytes, so it must be refreshed before either runs.
     * generateOTP never refreshes it and never reads it.
     */
    private String timestamp = timestampFormat.format(new Date());

    /**
     * Both fields are overwritten each time encryptWithCertificate or getCertificateExpiry reads
     * the certificate file, so they always hold the values from the most recent read.
     */
    private PublicKey publicKey;
    private Date certificateExpiry;
    /**
     * Chosen in a constructor from one of two properties. Both certificate readers open this path
     * again on every call, so replacing the file on disk takes effect without creating a new
     * instance.
     */
    private String certificatePath;
    /**
     * Handed to PayloadEncryptor.encrypt for every outgoing body. The JSON constructor leaves it
     * null when the config lacks the entry, and the Properties constructor stores whatever
     * getProperty returns, which can also be null.
     */
    private String sharedKey;

    /**
     * Both start empty and are appended to only in a constructor. postRequest adds them as a
     * single request header whenever either one is non-blank after trimming.
     */
    private String headerName = "";
    private String headerValue = "";
    private Properties properties;

    /**
     * Milliseconds. postRequest uses this one value for both the connect timeout and the read
     * timeout, and it defaults to 20000, which is 20 seconds.
     */
    private int connectTimeout;

    private static final String defaultValue = AuaKuaResponse.unscrambleString("");
    private static final String defaultName = AuaKuaParameters.unscrambleString("");

    /**
     * Bit size passed to KeyGenerator.init: 256 bits yields a 32-byte session key from
     * generateSessionKey.
     */
    private static final int AES_KEY_BITS = 256;
    /**
     * GCM tag length. With 128 bits, every GCM output is 16 bytes longer than its plaintext, so
     * for example 100 plaintext bytes become 116 output bytes.
     */
    private static final int GCM_TAG_BITS = 128;

    static {
        // Runs once, when the class is loaded and before any instance exists. It sets a JVM-wide
        // system property to the load-time date, and that value is never refreshed afterwards, so
        // every other reader of that property in the process sees the same fixed date.
        SimpleDateFormat format = new SimpleDateFormat(AuaKuaResponse.unscrambleString(""));
        System.setProperty(AuaKuaParameters.unscrambleString(""), format.format(new Date()));
    }

    /**
     * Copies the required config entries into a fresh Properties object. Each getString throws
     * org.json.JSONException when its key is absent, so an incomplete config fails construction
     * instead of producing an instance with empty settings.
     */
    public Authentication(JSONObject config) throws org.json.JSONException {
        try {

            Properties props = new Properties();
            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));

            // Which of two config entries lands in this property depends on an exact,
            // case-sensitive equals against a fixed string. The certificate choice further down
            // uses equalsIgnoreCase instead, so the two checks behave differently for mixed-case
            // input.
            if (config.getString(AuaKuaResponse.unscrambleString("")).equals(AuaKuaParameters.unscrambleString(""))) {
                props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            } else {
                props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));
            }

            props.setProperty(AuaKuaResponse.unscrambleString(""), config.getString(AuaKuaParameters.unscrambleString("")));

            // The next three entries are optional: each one is copied only when config.has finds
            // it, and it is then mirrored into sharedKey, headerName or headerValue. If an entry
            // is absent, that field keeps its starting value: null for sharedKey, and empty for
            // the two header fields.
            if (config.has(AuaKuaResponse.unscrambleString(""))) {
                props.setProperty(AuaKuaParameters.unscrambleString(""), config.getString(AuaKuaResponse.unscrambleString("")));
                sharedKey = props.getProperty(AuaKuaParameters.unscrambleString(""));
            }

            if (config.has(AuaKuaResponse.unscrambleString(""))) {
                props.setProperty(AuaKuaParameters.unscrambleString(""), config.getString(AuaKuaResponse.unscrambleString("")));
                headerName += props.getProperty(AuaKuaParameters.unscrambleString(""));
            }

            if (config.has(AuaKuaResponse.unscrambleString(""))) {
                props.setProperty(AuaKuaParameters.unscrambleString(""), config.getString(AuaKuaResponse.unscrambleString("")));
                headerValue += props.getProperty(AuaKuaParameters.unscrambleString(""));
            }

            // properties must be assigned here, before the certificate and timeout logic below,
            // because that logic reads through both the field and the local props.
            this.properties = props;

            // A case-insensitive match selects one of two certificate-path properties. If the
            // compared property is absent, getProperty returns null and the call throws
            // NullPointerException, which the catch rethrows unchanged.
            if (properties.getProperty(AuaKuaResponse.unscrambleString("")).equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {
                certificatePath = properties.getProperty(AuaKuaResponse.unscrambleString(""));
            } else {
                certificatePath = properties.getProperty(AuaKuaParameters.unscrambleString(""));
            }

            // A present, non-empty value is parsed as milliseconds; for example "15000" gives 15
            // seconds. A non-numeric value makes Integer.parseInt throw NumberFormatException,
            // which propagates out of the constructor. If the check fails, the timeout falls back
            // to 20000.
            if (props.getProperty(AuaKuaResponse.unscrambleString("")) != null
                    && !props.getProperty(AuaKuaParameters.unscrambleString("")).isEmpty()) {
                connectTimeout = Integer.parseInt(props.getProperty(AuaKuaResponse.unscrambleString("")));
            } else {
                connectTimeout = 20000;
            }

        } catch (Exception e) {
            // Rethrows the same exception object, so callers see the original type and stack
            // trace.
            throw e;
        }
    }

    /**
     * Keeps the caller's Properties object itself, not a copy, so later changes to it are seen by
     * the request methods, which read this.properties on every call. Certificate and timeout
     * selection follow the same rules as the JSON constructor.
     */
    public Authentication(Properties props) {
        try {

            this.properties = props;

            if (props.getProperty(AuaKuaResponse.unscrambleString("")).equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {
                certificatePath = properties.getProperty(AuaKuaResponse.unscrambleString(""));
            } else {
                certificatePath = properties.getProperty(AuaKuaParameters.unscrambleString(""));
            }

            if (props.getProperty(AuaKuaResponse.unscrambleString("")) != null
                    && !props.getProperty(AuaKuaParameters.unscrambleString("")).isEmpty()) {
                connectTimeout = Integer.parseInt(props.getProperty(AuaKuaResponse.unscrambleString("")));
            } else {
                connectTimeout = 20000;
            }

            // sharedKey may be null here. Both header lookups default to an empty string, so an
            // absent header key leaves nothing for postRequest to add.
            sharedKey = props.getProperty(AuaKuaParameters.unscrambleString(""));
            headerName += props.getProperty(AuaKuaResponse.unscrambleString(""), "");
            headerValue += props.getProperty(AuaKuaParameters.unscrambleString(""), "");

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds the inner XML that DoDemoAuth encrypts. The root is stamped with timestamp, and one
     * child receives sub-elements chosen by the ISPI, ISPA and ISPFA flags. Only non-empty
     * parameter values become attributes, so an empty getter result omits that attribute instead
     * of writing an empty one. Every getter used here must return non-null, because isEmpty and
     * equalsIgnoreCase on null throw. Any exception makes the method return the exception message
     * in place of XML.
     */
    private String buildRequestXml(AuaKuaParameters params) {
        Document doc;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        Attr attrType;

        try {

            docBuilder = factory.newDocumentBuilder();

            // root elements
            doc = docBuilder.newDocument();
            Element Root = doc.createElement(AuaKuaResponse.unscrambleString(""));
            doc.appendChild(Root);

            // The caller must refresh timestamp first. DoDemoAuth does so before calling here, so
            // this attribute matches the bytes used later for the GCM IV and AAD.
            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(timestamp);
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(AuaKuaParameters.unscrambleString(""));
            Root.setAttributeNode(attrType);

            Element topElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
            // LANG is written only when non-empty. The same LANG value later also decides which of
            // two element shapes the ISPFA branch builds.
            if (!params.getLANG().isEmpty()) {

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(params.getLANG());
                topElement.setAttributeNode(attrType);

            }

            // The PI element is created only when ISPI matches the flag string. It is appended
            // even when none of its attributes end up set, which yields an empty element.
            if (params.getISPI().equalsIgnoreCase(AuaKuaResponse.unscrambleString(""))) {
                Element elePI = doc.createElement(AuaKuaParameters.unscrambleString(""));
                if (!params.getNAME().isEmpty()) {

                    // Two PIMS values are recognised. The first adds only PIMS; the second adds
                    // PIMS together with PIMV. Any other non-empty PIMS value adds neither
                    // attribute.
                    if (!params.getPIMS().isEmpty()) {
                        if (params.getPIMS().equalsIgnoreCase(AuaKuaResponse.unscrambleString(""))) {
                            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                            attrType.setValue(params.getPIMS());
                            elePI.setAttributeNode(attrType);
                        } else if (params.getPIMS().equalsIgnoreCase(AuaKuaResponse.unscrambleString(""))) {
                            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                            attrType.setValue(params.getPIMS());
                            elePI.setAttributeNode(attrType);

                            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                            attrType.setValue(params.getPIMV());
                            elePI.setAttributeNode(attrType);
                        }
                    }

                    // NAME is written inside the non-empty NAME branch, after the PIMS handling.
                    // As a result, PIMS and PIMV are dropped whenever NAME is empty.
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getNAME());
                    elePI.setAttributeNode(attrType);
                }
                // PILMV is considered only inside this branch, so a PILMV value is dropped
                // whenever PILNAME is empty.
                if (!params.getPILNAME().isEmpty()) {

                    if (!params.getPILNAME().isEmpty()) {

                        attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                        attrType.setValue(params.getPILNAME());
                        elePI.setAttributeNode(attrType);
                    }
                    if (!params.getPILMV().isEmpty()) {
                        attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                        attrType.setValue(params.getPILMV());
                        elePI.setAttributeNode(attrType);

                    }
                }
                // The remaining PI attributes are independent: each is written only when its own
                // getter returns a non-empty string.
                if (!params.getPIGENDER().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPIGENDER());
                    elePI.setAttributeNode(attrType);
                }
                if (!params.getPIDOB().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPIDOB());
                    elePI.setAttributeNode(attrType);
                }
                if (!params.getPIDOBT().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPIDOBT());
                    elePI.setAttributeNode(attrType);
                }
                if (!params.getPIAGE().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPIAGE());
                    elePI.setAttributeNode(attrType);
                }
                if (!params.getPIPHONE().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPIPHONE());
                    elePI.setAttributeNode(attrType);
                }
                if (!params.getPIEMAIL().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPIEMAIL());
                    elePI.setAttributeNode(attrType);
                }

                topElement.appendChild(elePI);
            }

            // The PA element follows the same pattern: each attribute is optional and independent,
            // and the element is appended whenever ISPA matches, even if it has no attributes.
            if (params.getISPA().equalsIgnoreCase(AuaKuaResponse.unscrambleString(""))) {
                Element elePA = doc.createElement(AuaKuaParameters.unscrambleString(""));
                if (!params.getPAMS().isEmpty()) {

                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPAMS());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPACO().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPACO());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPAHOUSE().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPAHOUSE());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPASTREET().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPASTREET());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPALM().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPALM());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPALOC().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPALOC());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPAVTC().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPAVTC());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPASUBDIST().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPASUBDIST());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPADIST().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPADIST());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPASTATE().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPASTATE());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPAPC().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPAPC());
                    elePA.setAttributeNode(attrType);
                }

                if (!params.getPAPO().isEmpty()) {
                    attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                    attrType.setValue(params.getPAPO());
                    elePA.setAttributeNode(attrType);
                }

                topElement.appendChild(elePA);
            }

            // Under the ISPFA flag there are three outcomes. A non-empty LANG builds the element
            // carrying PFALAV and PFALMV. Otherwise a non-empty PFAAV builds the element carrying
            // PFAMS, PFAMV and PFAAV. If both are empty, nothing is added. For example, an empty
            // LANG with a non-empty PFAAV produces the second shape.
            if (params.getISPFA().equalsIgnoreCase(AuaKuaResponse.unscrambleString(""))) {
                if (!params.getLANG().isEmpty()) {

                    Element elePA = doc.createElement(AuaKuaParameters.unscrambleString(""));

                    if (!params.getPFALAV().isEmpty()) {
                        attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                        attrType.setValue(params.getPFALAV());
                        elePA.setAttributeNode(attrType);
                    }

                    if (!params.getPFALMV().isEmpty()) {
                        attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                        attrType.setValue(params.getPFALMV());
                        elePA.setAttributeNode(attrType);
                    }
                    topElement.appendChild(elePA);

                } else if (!params.getPFAAV().isEmpty()) {

                    Element elePFA = doc.createElement(AuaKuaResponse.unscrambleString(""));

                    // PFAMS works like PIMS: the first recognised value adds PFAMS alone, the
                    // second adds PFAMS and PFAMV, and any other value adds neither.
                    if (!params.getPFAMS().isEmpty()) {
                        if (params.getPFAMS().equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {
                            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                            attrType.setValue(params.getPFAMS());
                            elePFA.setAttributeNode(attrType);
                        } else if (params.getPFAMS().equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {
                            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                            attrType.setValue(params.getPFAMS());
                            elePFA.setAttributeNode(attrType);

                            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                            attrType.setValue(params.getPFAMV());
                            elePFA.setAttributeNode(attrType);
                        }
                    }

                    // PFAAV is written unconditionally at this point, because the enclosing branch
                    // is entered only when PFAAV is non-empty.
                    attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                    attrType.setValue(params.getPFAAV());
                    elePFA.setAttributeNode(attrType);
                    topElement.appendChild(elePFA);
                }
            }

            // The child is attached after all three branches, so its sub-elements always appear in
            // PI, PA, PFA order, whichever of them exist.
            Root.appendChild(topElement);

            // An identity Transformer serialises the DOM into a string. replaceAll then removes
            // every match of the regex from unscrambleString, and trim strips leading and trailing
            // whitespace, giving the text that DoDemoAuth encrypts.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);

            String data = sw.toString();
            data = data.replaceAll(AuaKuaParameters.unscrambleString(""), "").trim();

            return data;

        } catch (Exception pe) {
            return pe.getMessage();
        }
    }

    /**
     * Builds the inner XML that doAUTH and doKYC encrypt on their session-key path. The root
     * carries timestamp and a fixed attribute, and a single child holds value, which both callers
     * fill with params.getOTP(). On any exception the method returns an empty string.
     */
    private String buildSessionXml(String action, String value) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc;
        DocumentBuilder docBuilder;
        Attr attrType;

        try {
            docBuilder = factory.newDocumentBuilder();

            // root elements
            doc = docBuilder.newDocument();
            Element Root = doc.createElement(AuaKuaResponse.unscrambleString(""));
            doc.appendChild(Root);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            // Reads the timestamp field, so callers must refresh it first. doKYC and doAUTH both
            // do so before any XML is built.
            attrType.setValue(timestamp);
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(AuaKuaParameters.unscrambleString(""));
            Root.setAttributeNode(attrType);

            Element otpElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(value);
            otpElement.setAttributeNode(attrType);
            Root.appendChild(otpElement);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);

            transformer.transform(source, result);

            String data = sw.toString();
            // The same strip-and-trim step as buildRequestXml, here using the regex from
            // AuaKuaResponse.unscrambleString.
            data = data.replaceAll(AuaKuaResponse.unscrambleString(""), "").trim();
            return data;
        } catch (Exception pe) {
            return "";
        }
    }

    /**
     * Sends a request whose root attributes come directly from params, plus one value read from
     * properties. Unlike the other request methods, it adds no session key, encrypted body or
     * digest, and it leaves timestamp untouched. The response is classified from postRequest's
     * output, and every exception is caught and turned into a status, so the method itself does
     * not throw.
     */
    public AuaKuaResponse generateOTP(AuaKuaParameters params) {

        AuaKuaResponse res = new AuaKuaResponse();

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Attr attrType;
            DocumentBuilder docBuilder;

            docBuilder = factory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element Root = doc.createElement(AuaKuaResponse.unscrambleString(""));
            doc.appendChild(Root);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            // Every root attribute here is set unconditionally, so empty parameter values are sent
            // as empty attributes. buildRequestXml behaves differently and skips them.
            attrType.setValue(params.getLAT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getLONG());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getDEVMACID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getDEVID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getCONSENT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getSHRC());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getVER());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getSERTYPE());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getENV());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getCH());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getUDC());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getAADHAARID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(this.properties.getProperty(AuaKuaResponse.unscrambleString("")));
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getRRN());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getREF());
            Root.setAttributeNode(attrType);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);

            String data = sw.toString();
            data = data.replaceAll(AuaKuaParameters.unscrambleString(""), "").trim();

            // The URL is read from properties on each call, so with the Properties constructor it
            // follows later edits to the caller's object.
            String output = postRequest(data, this.properties.getProperty(AuaKuaResponse.unscrambleString("")));

            // Output is classified in three steps. Output containing the marker string is an
            // error, and the whole raw output becomes the description. Otherwise any non-empty
            // output is a success that carries the output. Null or empty output is an error with a
            // fixed description. The marker test must come first, because the non-empty test would
            // also accept such output.
            if (output != null && output.contains(AuaKuaParameters.unscrambleString(""))) {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(output);
                res.setResponse("");
            } else if (output != null && !output.equals("")) {
                res.setStatus(AuaKuaResponseCodes.Success);
                res.setStatusDescription(AuaKuaParameters.unscrambleString(""));
                res.setResponse(output);
            } else {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(AuaKuaResponse.unscrambleString(""));
                res.setResponse("");
            }

        } catch (SocketTimeoutException ex) {
            // Reached when the connect or a read takes longer than connectTimeout milliseconds.
            res.setStatus(AuaKuaResponseCodes.TimeOut);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        } catch (FileNotFoundException ex) {
            // URLConnection raises FileNotFoundException from getInputStream when the server
            // answers 404. That case is reported as NotFound, with a prefix added to the message.
            res.setStatus(AuaKuaResponseCodes.NotFound);
            res.setStatusDescription(AuaKuaResponse.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (UnknownHostException ex) {
            // Raised when the host name in the URL cannot be resolved.
            res.setStatus(AuaKuaResponseCodes.UnknownHost);
            res.setStatusDescription(AuaKuaParameters.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (Exception ex) {
            // The catch-all must remain last. If it came before the specific catches, they would
            // be unreachable, and Java rejects that at compile time.
            res.setStatus(AuaKuaResponseCodes.Error);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        }

        return res;

    }

    /**
     * Sends data to urlString and returns the response body as text. The SSL context is created on
     * every call and installed as the JVM-wide default socket factory for HttpsURLConnection, so
     * it also affects every later HTTPS connection in the process that relies on that default. The
     * body passes through PayloadEncryptor.encrypt with sharedKey and is written once. Every
     * exception is rethrown so the public methods can map it to a status.
     */
    private String postRequest(String data, String urlString) throws Exception {

        String result = "";

        // Configure SSL context with the default trust managers
        SSLContext sc;
        try {
            // The protocol name comes from unscrambleString. An unknown name throws
            // NoSuchAlgorithmException, which is rethrown as is.
            sc = SSLContext.getInstance(AuaKuaResponse.unscrambleString(""));
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
        try {
            // Passing null key managers and null trust managers makes JSSE use its installed
            // defaults, so server certificates are checked against the JVM's default trust store.
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            throw e;
        }

        // Set default SSL socket factory
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        BufferedReader reader = null;

        try {
            // Encrypt the data using the shared key
            String enKey = PayloadEncryptor.encrypt(data, this.sharedKey);

            // Open URL connection
            URL url = new URL(urlString);
            // For an https URL this returns an HttpsURLConnection, which picks up the default
            // socket factory installed above when it is created.
            URLConnection conn = url.openConnection();

            // Set connection and read timeouts
            conn.setConnectTimeout(this.connectTimeout);
            // The read timeout uses the same value, so each blocking read waits at most
            // connectTimeout milliseconds, which is 20000 by default.
            conn.setReadTimeout(this.connectTimeout);
            // doOutput must be true before getOutputStream is called. For HTTP, this also turns
            // the request into a POST.
            conn.setDoOutput(true);

            // Add request header if exists
            if (!headerName.trim().equals("") || !headerValue.trim().equals("")) {
                // The condition uses OR, so the header is skipped only when both name and value
                // are blank. A blank name paired with a non-blank value still reaches
                // addRequestProperty.
                conn.addRequestProperty(this.headerName, this.headerValue);
            }

            // Write encrypted data to output stream
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            // The string returned by PayloadEncryptor.encrypt is written through an
            // OutputStreamWriter, which uses the platform default charset. flush pushes the
            // buffered bytes out before the response is requested.
            wr.write(enKey);
            wr.flush();

            // Read response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // StringBuilder for response
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;

            // readLine drops line terminators, so the separator from unscrambleString is appended
            // after every line, including the last one. An empty body leaves result as an empty
            // string.
            while ((inputStr = reader.readLine()) != null) {
                responseStrBuilder.append(inputStr).append(AuaKuaParameters.unscrambleString(""));
            }

            reader.close();
            result = responseStrBuilder.toString();

        } catch (Exception e) {
            throw e;
        } finally {
            // The close in finally covers paths where an exception skipped the earlier close.
            // Closing a BufferedReader that is already closed does nothing, so the normal path is
            // unaffected.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }

        return result;
    }

    /**
     * Static variant that takes the key first. It GCM-encrypts data using the last 12 timestamp
     * bytes as the IV and the last 16 as AAD, then returns the timestamp bytes followed by the
     * ciphertext and tag. rawTimestamp must encode to at least 16 bytes, or arraycopy throws
     * because its source index goes negative. DoDemoAuth uses it for its encrypted body.
     */
    private static byte[] encryptGcmPrefixedWithKey(byte[] key, byte[] data, String rawTimestamp) throws Exception {
        byte[] iv = new byte[12];
        byte[] ts = rawTimestamp.getBytes(AuaKuaParameters.unscrambleString(""));
        // For a timestamp of L bytes, the IV is bytes L-12 through L-1. For example, with L = 19
        // that is bytes 7 to 18.
        System.arraycopy(ts, ts.length - 12, iv, 0, 12);
        byte[] aad = new byte[16];
        // The AAD is bytes L-16 through L-1, so the IV is its final 12 bytes. The AAD is
        // authenticated by the tag but not encrypted or sent separately.
        System.arraycopy(ts, ts.length - 16, aad, 0, 16);
        javax.crypto.spec.SecretKeySpec aesKey = new javax.crypto.spec.SecretKeySpec(key, AuaKuaResponse.unscrambleString(""));
        javax.crypto.Cipher aesCipher = javax.crypto.Cipher.getInstance(AuaKuaParameters.unscrambleString(""));
        aesCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey, new javax.crypto.spec.GCMParameterSpec(GCM_TAG_BITS, iv));
        aesCipher.updateAAD(aad);
        byte[] cipherOut = aesCipher.doFinal(data);
        // The result length is the timestamp's byte length plus the cipher output, which already
        // ends with the 16-byte tag. For example, a 19-byte timestamp and 100 data bytes give 19 +
        // 116 = 135 bytes.
        byte[] out = new byte[rawTimestamp.getBytes(AuaKuaResponse.unscrambleString("")).length + cipherOut.length];
        System.arraycopy(rawTimestamp.getBytes(AuaKuaParameters.unscrambleString("")), 0, out, 0, rawTimestamp.getBytes(AuaKuaResponse.unscrambleString("")).length);
        System.arraycopy(cipherOut, 0, out, rawTimestamp.getBytes(AuaKuaParameters.unscrambleString("")).length, cipherOut.length);
        return out;
    }

    /**
     * Builds and sends a KYC request. Root attributes come from params, plus one from properties.
     * One SERTYPE comparison either adds SRNO or protects the OTP body with a fresh session key. A
     * second, independent SERTYPE comparison decides whether the XML in params.getDATA() is parsed
     * and its parts copied into the request. Serialisation, posting and classification then follow
     * the same steps as generateOTP, and no exception escapes the method.
     */
    public AuaKuaResponse doKYC(AuaKuaParameters params) {
        AuaKuaResponse res = new AuaKuaResponse();

        try {

            // Refreshed first, so that within this call the session XML's timestamp attribute and
            // the GCM IV and AAD all come from one value.
            timestamp = timestampFormat.format(new Date());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Attr attrType;

            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element Root = doc.createElement(AuaKuaParameters.unscrambleString(""));
            doc.appendChild(Root);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getLAT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getLONG());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getDEVMACID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getDEVID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getCONSENT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getSHRC());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            // doKYC also sends LANG and PFR on the root, which doAUTH does not.
            attrType.setValue(params.getLANG());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getPFR());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getVER());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getSERTYPE());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getENV());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getAADHAARID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            // This one root attribute comes from configuration rather than params, and it is read
            // again on every call.
            attrType.setValue(this.properties.getProperty(AuaKuaParameters.unscrambleString("")));
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getRRN());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getREF());
            Root.setAttributeNode(attrType);

            // A non-matching SERTYPE adds only SRNO. A matching SERTYPE skips SRNO and takes the
            // session-key path instead.
            if (!params.getSERTYPE().equalsIgnoreCase(AuaKuaResponse.unscrambleString(""))) {
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(params.getSRNO());
                Root.setAttributeNode(attrType);
            } else {
                // The steps must run in this order: generate the key, wrap it with the
                // certificate's public key, then use it for the body and the digest. A certificate
                // file that cannot be found throws FileNotFoundException here, and the call ends
                // with NotFound before anything is sent.
                byte[] sessionKey = generateSessionKey();
                byte[] encryptedSessionKey = encryptWithCertificate(sessionKey);
                byte[] encodedSessionKey = java.util.Base64.getEncoder().encode(encryptedSessionKey);
                String encodedSessionKeyString = new String(encodedSessionKey);

                String encodedData = buildSessionXml(AuaKuaParameters.unscrambleString(""), params.getOTP());
                // getBytes uses the platform default charset. These exact bytes are both encrypted
                // and hashed, so the body and the digest describe the same data.
                byte[] plainData = encodedData.getBytes();
                // The encrypted body carries the timestamp bytes as a prefix, while the digest
                // below is encrypted without one. Both use the IV and AAD cut from the same
                // timestamp.
                byte[] encryptedData = encryptGcmPrefixed(plainData, sessionKey, timestamp);
                String generatedNB64 = new String(java.util.Base64.getEncoder().encode(encryptedData));

                // The digest is taken over the plaintext, not the ciphertext, and is then
                // GCM-encrypted under the session key.
                byte[] hmac = hashBytes(plainData);
                byte[] encrypteHmac = encryptGcm(hmac, sessionKey, timestamp);
                String generatedHmac = new String(java.util.Base64.getEncoder().encode(encrypteHmac));

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(params.getTXN());
                Root.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(params.getUDC());
                Root.setAttributeNode(attrType);

                // Three children follow in a fixed order: the wrapped session key tagged with the
                // certificate expiry, the encrypted body with a fixed attribute, and the encrypted
                // digest.
                Element encryptedDataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                // The expiry comes from a second read of the certificate file. It is an empty
                // string if that read or the date formatting fails.
                attrType.setValue(getCertificateExpiry());
                encryptedDataElement.setAttributeNode(attrType);
                encryptedDataElement.appendChild(doc.createTextNode(encodedSessionKeyString));
                Root.appendChild(encryptedDataElement);

                Element dataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(AuaKuaResponse.unscrambleString(""));
                dataElement.setAttributeNode(attrType);
                dataElement.appendChild(doc.createTextNode(generatedNB64));
                Root.appendChild(dataElement);

                Element hmacElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                hmacElement.appendChild(doc.createTextNode(generatedHmac));
                Root.appendChild(hmacElement);
            }

            // This comparison is independent of the one above and uses its own string; it is not
            // an else-branch of that check.
            if (!params.getSERTYPE().equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {

                // DATA is turned into bytes with the platform default charset before parsing.
                // Malformed XML makes parse throw, and the catch reports that as an Error status.
                ByteArrayInputStream input = new ByteArrayInputStream(params.getDATA().getBytes());
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setIgnoringComments(true);
                // keep external entities and DTDs out of the parsed device data
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docBuilder2 = builderFactory.newDocumentBuilder();
                Document doc2 = docBuilder2.parse(input);

                // Each lookup takes item(0), the first element with that tag. A missing element or
                // attribute produces null, the chained call then throws NullPointerException, and
                // the call ends as an Error. Every value is trimmed except customerData, which is
                // kept verbatim.
                String encryptedSessionKey = doc2.getElementsByTagName(AuaKuaResponse.unscrambleString("")).item(0).getTextContent().trim();

                String encodedData = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getTextContent().trim();

                String encodedDataHash = doc2.getElementsByTagName(AuaKuaResponse.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaParameters.unscrambleString("")).getTextContent().trim();

                String customerData = doc2.getElementsByTagName(AuaKuaResponse.unscrambleString("")).item(0).getTextContent();

                String certificateExpiryDate = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String encodedHmac = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String code = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String ts = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String errInfo = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String additionalInfo = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                // The values read from DATA are written back under new attribute names on one
                // element, combined with UDC from params.
                Element configElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(ts);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(params.getUDC());
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(encodedHmac);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(code);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(certificateExpiryDate);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(errInfo);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(additionalInfo);
                configElement.setAttributeNode(attrType);
                Root.appendChild(configElement);

                // The data, session-key and customer-data elements are appended after
                // configElement in this fixed order.
                Element dataElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(encodedDataHash);
                dataElement.setAttributeNode(attrType);
                dataElement.appendChild(doc.createTextNode(encodedData));
                Root.appendChild(dataElement);

                Element sKeyElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(AuaKuaParameters.unscrambleString(""));
                sKeyElement.setAttributeNode(attrType);
                sKeyElement.appendChild(doc.createTextNode(encryptedSessionKey));
                Root.appendChild(sKeyElement);

                Element customerDataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
                customerDataElement.appendChild(doc.createTextNode(customerData));
                Root.appendChild(customerDataElement);

            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);

            String data = sw.toString();
            data = data.replaceAll(AuaKuaParameters.unscrambleString(""), "").trim();

            // The URL is read from properties on every call, just as in generateOTP.
            String output = postRequest(data, this.properties.getProperty(AuaKuaResponse.unscrambleString("")));

            // The same three-step classification as generateOTP: marker string first, then any
            // non-empty output, then empty or null output.
            if (output != null && output.contains(AuaKuaParameters.unscrambleString(""))) {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(output);
                res.setResponse("");
            } else if (output != null && !output.equals("")) {
                res.setStatus(AuaKuaResponseCodes.Success);
                res.setStatusDescription(AuaKuaParameters.unscrambleString(""));
                res.setResponse(output);
            } else {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(AuaKuaResponse.unscrambleString(""));
                res.setResponse("");
            }

        } catch (SocketTimeoutException ex) {
            res.setStatus(AuaKuaResponseCodes.TimeOut);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        } catch (FileNotFoundException ex) {
            res.setStatus(AuaKuaResponseCodes.NotFound);
            res.setStatusDescription(AuaKuaResponse.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (UnknownHostException ex) {
            res.setStatus(AuaKuaResponseCodes.UnknownHost);
            res.setStatusDescription(AuaKuaParameters.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (Exception ex) {
            res.setStatus(AuaKuaResponseCodes.Error);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        }

        return res;

    }

    /**
     * Builds and sends an authentication request with the same flow as doKYC, except that the
     * session-key path is the if-branch and SRNO the else-branch. Unlike doKYC, the root carries
     * no LANG or PFR attributes. Failures are caught and mapped to statuses in the same way.
     */
    public AuaKuaResponse doAUTH(AuaKuaParameters params) {

        AuaKuaResponse res = new AuaKuaResponse();

        // Refreshed outside the try, before any XML is built, so the IV, the AAD and the session
        // XML's timestamp attribute all agree.
        timestamp = timestampFormat.format(new Date());
        Document doc;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Attr attrType;
        DocumentBuilder docBuilder;

        try {

            docBuilder = factory.newDocumentBuilder();

            // root elements
            doc = docBuilder.newDocument();
            Element Root = doc.createElement(AuaKuaResponse.unscrambleString(""));
            doc.appendChild(Root);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getLAT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getLONG());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getDEVMACID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getDEVID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getCONSENT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getSHRC());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getVER());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getSERTYPE());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getENV());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getAADHAARID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(this.properties.getProperty(AuaKuaResponse.unscrambleString("")));
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getRRN());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getREF());
            Root.setAttributeNode(attrType);

            // Only a matching SERTYPE generates a session key; any other value adds SRNO. This
            // check therefore never adds both.
            if (params.getSERTYPE().equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {

                byte[] sessionKey = generateSessionKey();
                byte[] encryptedSessionKey = encryptWithCertificate(sessionKey);
                byte[] encodedSessionKey = java.util.Base64.getEncoder().encode(encryptedSessionKey);
                String encodedSessionKeyString = new String(encodedSessionKey);

                String encodedData = buildSessionXml(params.getSERTYPE(), params.getOTP());
                byte[] plainData = encodedData.getBytes();
                // The body uses the timestamp-prefixed encryption, and the digest below uses the
                // unprefixed encryption, both keyed by the same session key.
                byte[] encryptedData = encryptGcmPrefixed(plainData, sessionKey, timestamp);
                String generatedNB64 = new String(java.util.Base64.getEncoder().encode(encryptedData));

                byte[] hmac = hashBytes(plainData);
                byte[] encrypteHmac = encryptGcm(hmac, sessionKey, timestamp);
                String generatedHmac = new String(java.util.Base64.getEncoder().encode(encrypteHmac));

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(params.getTXN());
                Root.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(params.getUDC());
                Root.setAttributeNode(attrType);

                // The wrapped key, encrypted body and encrypted digest are appended in the same
                // order as in doKYC.
                Element encryptedDataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(getCertificateExpiry());
                encryptedDataElement.setAttributeNode(attrType);
                encryptedDataElement.appendChild(doc.createTextNode(encodedSessionKeyString));
                Root.appendChild(encryptedDataElement);

                Element dataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(AuaKuaResponse.unscrambleString(""));
                dataElement.setAttributeNode(attrType);
                dataElement.appendChild(doc.createTextNode(generatedNB64));
                Root.appendChild(dataElement);

                Element hmacElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                hmacElement.appendChild(doc.createTextNode(generatedHmac));
                Root.appendChild(hmacElement);
            } else {
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(params.getSRNO());
                Root.setAttributeNode(attrType);
            }

            // A second, independent comparison, as in doKYC. When SERTYPE does not match this
            // string, DATA is parsed and its parts are copied into the request.
            if (!params.getSERTYPE().equalsIgnoreCase(AuaKuaParameters.unscrambleString(""))) {

                ByteArrayInputStream input = new ByteArrayInputStream(params.getDATA().getBytes());
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setIgnoringComments(true);
                // keep external entities and DTDs out of the parsed device data
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder docBuilder2 = builderFactory.newDocumentBuilder();
                Document doc2 = docBuilder2.parse(input);

                // The same item(0) lookups as in doKYC. A missing element or attribute throws
                // NullPointerException and ends as an Error status.
                String encryptedSessionKey = doc2.getElementsByTagName(AuaKuaResponse.unscrambleString("")).item(0).getTextContent().trim();

                String encodedData = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getTextContent().trim();

                String encodedDataHash = doc2.getElementsByTagName(AuaKuaResponse.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaParameters.unscrambleString("")).getTextContent().trim();

                String customerData = doc2.getElementsByTagName(AuaKuaResponse.unscrambleString("")).item(0).getTextContent();

                String certificateExpiryDate = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String encodedHmac = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String code = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String ts = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String errInfo = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                String additionalInfo = doc2.getElementsByTagName(AuaKuaParameters.unscrambleString("")).item(0).getAttributes().getNamedItem(AuaKuaResponse.unscrambleString("")).getTextContent().trim();

                Element configElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(ts);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(params.getUDC());
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(encodedHmac);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(code);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(certificateExpiryDate);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
                attrType.setValue(errInfo);
                configElement.setAttributeNode(attrType);

                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(additionalInfo);
                configElement.setAttributeNode(attrType);
                Root.appendChild(configElement);

                Element dataElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(encodedDataHash);
                dataElement.setAttributeNode(attrType);
                dataElement.appendChild(doc.createTextNode(encodedData));
                Root.appendChild(dataElement);

                Element sKeyElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
                attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
                attrType.setValue(AuaKuaParameters.unscrambleString(""));
                sKeyElement.setAttributeNode(attrType);
                sKeyElement.appendChild(doc.createTextNode(encryptedSessionKey));
                Root.appendChild(sKeyElement);

                Element customerDataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
                customerDataElement.appendChild(doc.createTextNode(customerData));
                Root.appendChild(customerDataElement);

            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            String compactRequestXML = sw.toString();

            compactRequestXML = compactRequestXML.replaceAll(AuaKuaParameters.unscrambleString(""), "").trim();

            // The URL property is read on each call. The serialised, stripped XML is what
            // postRequest passes through PayloadEncryptor.encrypt.
            String output = postRequest(compactRequestXML, this.properties.getProperty(AuaKuaResponse.unscrambleString("")));

            if (output != null && output.contains(AuaKuaParameters.unscrambleString(""))) {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(output);
                res.setResponse("");
            } else if (output != null && !output.equals("")) {
                res.setStatus(AuaKuaResponseCodes.Success);
                res.setStatusDescription(AuaKuaParameters.unscrambleString(""));
                res.setResponse(output);
            } else {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(AuaKuaResponse.unscrambleString(""));
                res.setResponse("");
            }

        } catch (SocketTimeoutException ex) {
            res.setStatus(AuaKuaResponseCodes.TimeOut);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        } catch (FileNotFoundException ex) {
            res.setStatus(AuaKuaResponseCodes.NotFound);
            res.setStatusDescription(AuaKuaResponse.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (UnknownHostException ex) {
            res.setStatus(AuaKuaResponseCodes.UnknownHost);
            res.setStatusDescription(AuaKuaParameters.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (Exception ex) {
            res.setStatus(AuaKuaResponseCodes.Error);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        }

        return res;

    }

    /**
     * Always uses the session-key path. It refreshes timestamp, builds the inner XML with
     * buildRequestXml, encrypts that XML and its digest under a new session key, and sends a root
     * carrying the wrapped key, the encrypted body and the encrypted digest. The ISPI, ISPA and
     * ISPFA flags are also sent unencrypted as root attributes, in addition to choosing the inner
     * elements. All cryptographic work happens before the outer document is built, so a
     * certificate or key failure stops the call before any outer XML exists.
     */
    public AuaKuaResponse DoDemoAuth(AuaKuaParameters params) {

        AuaKuaResponse res = new AuaKuaResponse();

        Document doc;

        try {

            // Must run before buildRequestXml, which embeds timestamp, and before the GCM calls,
            // which derive their IV and AAD from it, so all three see the same value.
            timestamp = timestampFormat.format(new Date());
            byte[] sessionKey = generateSessionKey();
            byte[] encryptedSessionKey = encryptWithCertificate(sessionKey);
            byte[] encodedSessionKey = java.util.Base64.getEncoder().encode(encryptedSessionKey);
            String encodedSessionKeyString = new String(encodedSessionKey);

            String encodedData = buildRequestXml(params);
            byte[] plainData = encodedData.getBytes();

            // The static helper takes the key first. Its result starts with the timestamp bytes,
            // followed by the ciphertext and tag.
            byte[] encryptedData = encryptGcmPrefixedWithKey(sessionKey, plainData, timestamp);

            String generatedNB64 = new String(java.util.Base64.getEncoder().encode(encryptedData));

            byte[] hmac = hashBytes(plainData);

            // The digest is encrypted with the same key and the same timestamp-derived IV as the
            // body, but without the timestamp prefix.
            byte[] encrypteHmacValue = encryptGcm(hmac, sessionKey, timestamp);
            String generatedHmac = new String(java.util.Base64.getEncoder().encode(encrypteHmacValue));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Attr attrType;
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            // root elements
            doc = docBuilder.newDocument();
            Element Root = doc.createElement(AuaKuaParameters.unscrambleString(""));
            doc.appendChild(Root);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getLAT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getLONG());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getDEVMACID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getDEVID());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getCONSENT());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getSHRC());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getVER());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getSERTYPE());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getENV());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getAADHAARID());
            Root.setAttributeNode(attrType);

            // As in the other request methods, this one root attribute comes from properties
            // rather than params.
            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(this.properties.getProperty(AuaKuaParameters.unscrambleString("")));
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getRRN());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getREF());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getUDC());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getISPI());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaResponse.unscrambleString(""));
            attrType.setValue(params.getISPA());
            Root.setAttributeNode(attrType);

            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(params.getISPFA());
            Root.setAttributeNode(attrType);

            // The element order is the same as in doAUTH's session-key branch: wrapped key with
            // expiry, then encrypted body, then encrypted digest.
            Element encryptedDataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(getCertificateExpiry());
            encryptedDataElement.setAttributeNode(attrType);
            encryptedDataElement.appendChild(doc.createTextNode(encodedSessionKeyString));
            Root.appendChild(encryptedDataElement);

            Element dataElement = doc.createElement(AuaKuaResponse.unscrambleString(""));
            attrType = doc.createAttribute(AuaKuaParameters.unscrambleString(""));
            attrType.setValue(AuaKuaResponse.unscrambleString(""));
            dataElement.setAttributeNode(attrType);
            dataElement.appendChild(doc.createTextNode(generatedNB64));
            Root.appendChild(dataElement);

            Element hmacElement = doc.createElement(AuaKuaParameters.unscrambleString(""));
            hmacElement.appendChild(doc.createTextNode(generatedHmac));
            Root.appendChild(hmacElement);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            String compactRequestXML = sw.toString();

            compactRequestXML = compactRequestXML.replaceAll(AuaKuaResponse.unscrambleString(""), "").trim();

            String output = postRequest(compactRequestXML, this.properties.getProperty(AuaKuaParameters.unscrambleString("")));

            // Classified in the same three steps as the other request methods, with the marker
            // test first.
            if (output != null && output.contains(AuaKuaResponse.unscrambleString(""))) {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(output);
                res.setResponse("");
            } else if (output != null && !output.equals("")) {
                res.setStatus(AuaKuaResponseCodes.Success);
                res.setStatusDescription(AuaKuaResponse.unscrambleString(""));
                res.setResponse(output);
            } else {
                res.setStatus(AuaKuaResponseCodes.Error);
                res.setStatusDescription(AuaKuaParameters.unscrambleString(""));
                res.setResponse("");
            }

        } catch (SocketTimeoutException ex) {
            res.setStatus(AuaKuaResponseCodes.TimeOut);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        } catch (FileNotFoundException ex) {
            res.setStatus(AuaKuaResponseCodes.NotFound);
            res.setStatusDescription(AuaKuaParameters.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (UnknownHostException ex) {
            res.setStatus(AuaKuaResponseCodes.UnknownHost);
            res.setStatusDescription(AuaKuaResponse.unscrambleString("") + ex.getMessage());
            res.setResponse("");
        } catch (Exception ex) {
            res.setStatus(AuaKuaResponseCodes.Error);
            res.setStatusDescription(ex.getMessage());
            res.setResponse("");
        }

        return res;
    }

    /**
     * Returns a fresh random key of AES_KEY_BITS bits (32 bytes) from the KeyGenerator named by
     * unscrambleString. On any failure it returns null instead of throwing, and the callers pass
     * the result straight to encryptWithCertificate.
     */
    private byte[] generateSessionKey() {
        byte[] skey = null;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(AuaKuaParameters.unscrambleString(""));
            keyGen.init(AES_KEY_BITS);
            Key aesKey = keyGen.generateKey();
            skey = aesKey.getEncoded();
        } catch (Exception e) {
            // no key on failure
        }

        return skey;
    }

    /**
     * Re-reads the certificate from certificatePath, stores its public key and notAfter date in
     * the fields, and returns that date formatted with the pattern from unscrambleString. Any
     * failure, including a file that does not exist, yields an empty string rather than an
     * exception.
     */
    private String getCertificateExpiry() {
        String expiry = "";
        try {
            SimpleDateFormat dateformat = new SimpleDateFormat(AuaKuaParameters.unscrambleString(""));
            CertificateFactory certificateFactory = CertificateFactory.getInstance(AuaKuaResponse.unscrambleString(""));
            FileInputStream certificateInputStream = new FileInputStream(new File(certificatePath));
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(certificateInputStream);
            publicKey = certificate.getPublicKey();
            byte[] pk = publicKey.getEncoded();
            Base64.getEncoder().encodeToString(pk);
            certificateExpiry = (certificate.getNotAfter());
            expiry = dateformat.format(certificateExpiry);

        } catch (Exception e) {
            // empty expiry on failure
        }

        return expiry;
    }

    /**
     * Loads the X.509 certificate from certificatePath on every call, records its public key and
     * expiry in the fields, and encrypts plainData with that public key. Unlike
     * getCertificateExpiry, it lets exceptions through. A file that does not exist throws
     * FileNotFoundException, which the public methods report as NotFound. Unparsable content or
     * cipher problems throw GeneralSecurityException subclasses, which the public methods report
     * as Error.
     */
    private byte[] encryptWithCertificate(byte[] plainData) throws IOException, GeneralSecurityException {

        Cipher cipher = Cipher.getInstance(AuaKuaParameters.unscrambleString(""));
        CertificateFactory certificateFactory = CertificateFactory
                .getInstance(AuaKuaResponse.unscrambleString(""));
        FileInputStream certificateInputStream = new FileInputStream(
                new File(certificatePath));
        X509Certificate certificate = (X509Certificate) certificateFactory
                .generateCertificate(certificateInputStream);
        publicKey = certificate.getPublicKey();
        certificateExpiry = certificate.getNotAfter();
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(plainData);

        return encrypted;
    }

    /**
     * GCM-encrypts plainData under sessionKey, with the IV and AAD cut from the last 12 and last
     * 16 timestamp bytes, and returns the ciphertext plus the 16-byte tag with no prefix. An
     * n-byte input gives n + 16 bytes; for example, 32 input bytes give 48. rawTimestamp must
     * encode to at least 16 bytes.
     */
    private byte[] encryptGcm(byte[] plainData, byte[] sessionKey, String rawTimestamp) throws Exception {
        byte[] iv = new byte[12];
        byte[] ts = rawTimestamp.getBytes(AuaKuaResponse.unscrambleString(""));
        System.arraycopy(ts, ts.length - 12, iv, 0, 12);

        byte[] aad = new byte[16];
        System.arraycopy(ts, ts.length - 16, aad, 0, 16);

        javax.crypto.spec.SecretKeySpec aesKey = new javax.crypto.spec.SecretKeySpec(sessionKey, AuaKuaParameters.unscrambleString(""));
        Cipher aesCipher = Cipher.getInstance(AuaKuaResponse.unscrambleString(""));

        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new javax.crypto.spec.GCMParameterSpec(GCM_TAG_BITS, iv));
        aesCipher.updateAAD(aad);

        byte[] out = aesCipher.doFinal(plainData);
        return out;
    }

    /**
     * Performs the same encryption as encryptGcm, then prepends the timestamp bytes, so the output
     * carries the value the IV and AAD were taken from. doKYC and doAUTH use it for their
     * encrypted bodies.
     */
    private byte[] encryptGcmPrefixed(byte[] plainData, byte[] sessionKey, String rawTimestamp) throws Exception {
        byte[] iv = new byte[12];
        byte[] ts = rawTimestamp.getBytes(AuaKuaResponse.unscrambleString(""));
        System.arraycopy(ts, ts.length - 12, iv, 0, 12);

        byte[] aad = new byte[16];
        System.arraycopy(ts, ts.length - 16, aad, 0, 16);

        javax.crypto.spec.SecretKeySpec aesKey = new javax.crypto.spec.SecretKeySpec(sessionKey, AuaKuaParameters.unscrambleString(""));
        Cipher aesCipher = Cipher.getInstance(AuaKuaResponse.unscrambleString(""));

        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new javax.crypto.spec.GCMParameterSpec(GCM_TAG_BITS, iv));
        aesCipher.updateAAD(aad);

        byte[] cipherOut = aesCipher.doFinal(plainData);

        // For example, a 19-byte timestamp and 200 plaintext bytes give 19 + 216 = 235 bytes, with
        // the ciphertext starting at index 19.
        byte[] out = new byte[rawTimestamp.getBytes(AuaKuaParameters.unscrambleString("")).length + cipherOut.length];
        System.arraycopy(rawTimestamp.getBytes(AuaKuaResponse.unscrambleString("")), 0, out, 0, rawTimestamp.getBytes(AuaKuaParameters.unscrambleString("")).length);
        System.arraycopy(cipherOut, 0, out, rawTimestamp.getBytes(AuaKuaResponse.unscrambleString("")).length, cipherOut.length);

        return out;
    }

    private byte[] encryptGcmWithIv(byte[] plainData, byte[] sessionKey, String rawTimestamp) throws Exception {
        byte[] iv = new byte[12];
        byte[] ts = rawTimestamp.getBytes(AuaKuaParameters.unscrambleString(""));
        System.arraycopy(ts, ts.length - 12, iv, 0, 12);

        byte[] aad = new byte[16];
        System.arraycopy(ts, ts.length - 16, aad, 0, 16);

        Cipher aesCipher = Cipher.getInstance(AuaKuaResponse.unscrambleString(""));
        SecretKeySpec aesKey = new SecretKeySpec(sessionKey, AuaKuaParameters.unscrambleString(""));

        GCMParameterSpec gcm = new GCMParameterSpec(GCM_TAG_BITS, aad);
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, gcm);

        byte[] cipherOut = aesCipher.doFinal(plainData);

        byte[] out = new byte[12 + cipherOut.length];
        System.arraycopy(gcm.getIV(), 0, out, 0, 12);
        System.arraycopy(cipherOut, 0, out, 12, cipherOut.length);

        return out;
    }

    /**
     * Digests input with the MessageDigest algorithm named by unscrambleString. It creates a new
     * instance on each call, so reset finds nothing to clear. It returns null if the algorithm is
     * unavailable or the digest fails.
     */
    private byte[] hashBytes(byte[] input) {

        String algorithm = AuaKuaResponse.unscrambleString("");
        byte[] hash = null;

        try {
            // Create Hash Instance for mentioned algorithm
            MessageDigest hashInstance = MessageDigest.getInstance(algorithm);
            // Reset Hash Instance
            hashInstance.reset();
            // Create hash from input bytes
            hash = hashInstance.digest(input);
        } catch (Exception e) {
            // no hash on failure
        }

        return hash;
    }

}
