package com.fenrerex.mediacentric.commons.text;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * PDF helpers.
 */
public final class PdfUtils {

    private PdfUtils() {
    }

    /** Renders the first page of the PDF (72 dpi) to a PNG file beside it, named {@code <pdf>.png}. */
    public static File getThumbnailFirstPage(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImage(0);
            File png = new File(pdf.getAbsolutePath() + ".png");
            ImageIO.write(image, "png", png);
            return png;
        }
    }
}
