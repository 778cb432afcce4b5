package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.mapper;

import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportResultModel;
import com.k15t.scroll.exporter.api.pdf.PdfExportResult;

import java.io.IOException;

/**
 * Utility class for translate the output of the k15t api
 * to a framework object type
 * 
 *
 */
public class PdfExportMapper
{
    /**
     * K15t return a internal class, so we need translate it
     * to a framework object
     *
     * @param pdfExportResult pdf generated with k15t framework 
     * @return  k15t export object converted for to handle it
     * on a standard way
     */
    public static PdfExportResultModel exportRecordToModel(PdfExportResult pdfExportResult ) throws IOException
    {

        // A null result maps to null. DefaultPdfManager turns that into a WorkflowException.
        if(pdfExportResult == null)
        {
            return null;
        }

        final PdfExportResultModel pdfExportResultModel = new PdfExportResultModel();
        pdfExportResultModel.setContent(pdfExportResult.getExportFileData() );

        // Without file data, the file size is left unset.
        if(pdfExportResult.getExportFileData() != null)
        {
            // The size is taken from the stream's available() before anything reads the stream.
            pdfExportResultModel.setFileSize(pdfExportResult.getExportFileData().available() );
        }

        pdfExportResultModel.setMediaType( "application/pdf" );
        pdfExportResultModel.setFilename(pdfExportResult.getFilename() );
        pdfExportResultModel.setSuccessful( pdfExportResult.isSuccessful() );

        return pdfExportResultModel;
    }
}
