/*
 * Builds, in memory, a separate one-page PDF that holds only a signature field and its drawn
 * appearance, and returns its bytes. The constructor fixes the rectangle and the optional image.
 * createVisualSignatureTemplate takes the page size from the signed page and the date from the
 * PDSignature, so the signature's date must be set before the call. The temporary document is
 * closed on return, and only its saved bytes leave the method.
 */
package com.selladex.doc.signing.tool.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Builds the visible signature field: a rectangle at x, y (PDF user space, lower left corner)
 * of the given width and height, showing the signer's name and the signing date.
 */
public class PdfSignatureUtils {

    private float x;
    private float y;
    private float width;
    private float height;
    private File image;

    /**
     * @param image optional picture drawn under the text, or null
     */
    public PdfSignatureUtils(float x, float y, float width, float height, File image) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    /**
     * Returns a one-page PDF, the size of the signed page, whose only field is the signature
     * field with its appearance, as SignatureOptions.setVisualSignature takes it.
     */
    public InputStream createVisualSignatureTemplate(PDPage srcPage, PDSignature signature, String signerName) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(srcPage.getMediaBox());
            doc.addPage(page);

            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            // Marked direct, the AcroForm dictionary is written inline in the catalog instead of
            // as a separate indirect object.
            acroForm.getCOSObject().setDirect(true);
            PDSignatureField signatureField = new PDSignatureField(acroForm);
            acroForm.getFields().add(signatureField);

            // A new PDSignatureField comes with a widget, and that first widget serves as the
            // visible annotation placed on the page.
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            // The widget rectangle is in page space, anchored at x, y. The form BBox below starts
            // at 0,0 with the same size, so drawing in the appearance stream is relative to the
            // rectangle's lower left corner.
            widget.setRectangle(new PDRectangle(x, y, width, height));
            widget.setPage(page);
            page.getAnnotations().add(widget);

            PDFormXObject form = new PDFormXObject(new PDStream(doc));
            form.setResources(new PDResources());
            form.setFormType(1);
            form.setBBox(new PDRectangle(width, height));
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);

            String[] lines = {
                "Digitally signed by " + signerName,
                "Date: " + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").format(signature.getSignDate().getTime())
            };
            PDFont font = PDType1Font.HELVETICA;
            // widest ends as the wider line's width at font size 1, since getStringWidth returns
            // thousandths of an em.
            float widest = 0;
            for (String line : lines) {
                widest = Math.max(widest, font.getStringWidth(line) / 1000);
            }
            // shrink the text until both lines fit the rectangle
            float fontSize = Math.min(10, Math.min((width - 4) / widest, (height - 4) / (lines.length * 1.2f)));

            // Example for the fontSize above: a 150 by 50 rectangle with widest 12 gives min(10,
            // 146/12 = 12.2, 46/2.4 = 19.2), so the size is 10. A 100-wide rectangle gives 96/12 =
            // 8 instead. The 4 leaves a 2-unit margin on each side.
            try (PDPageContentStream cs = new PDPageContentStream(doc, appearanceStream)) {
                // The image is drawn before the text, so the text paints on top of it.
                if (image != null) {
                    cs.drawImage(PDImageXObject.createFromFileByContent(image, doc), 0, 0, width, height);
                }
                cs.beginText();
                cs.setFont(font, fontSize);
                // This leading uses the same 1.2 factor that the height fit assumed for each line.
                cs.setLeading(fontSize * 1.2f);
                // The first baseline sits one font size below the 2-unit top margin, matching the
                // margin kept in the size fit.
                cs.newLineAtOffset(2, height - 2 - fontSize);
                for (String line : lines) {
                    cs.showText(line);
                    cs.newLine();
                }
                cs.endText();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            // The document is closed by the try block after saving, while the returned stream
            // reads from its own byte array and stays usable.
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
