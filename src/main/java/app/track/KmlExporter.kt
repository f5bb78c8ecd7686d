/*
 * Writes a GeometryCollection to a file as KML by building a DOM tree in memory and serialising
 * it. export creates a kml root with one Document element, then passes each object by type to
 * addPath, addPolygon or addPoint. Each of these appends one Placemark with an optional name and
 * one geometry element, and all three share formatCoordinates for the coordinate text. Objects
 * that are none of the three types are skipped.
 */
package app.track

import android.content.Context
import app.render.GeometryCollection
import app.render.PathObject
import app.render.PointObject
import app.render.PolygonObject
import app.util.GeoUtils
import geo.GeoPoint2
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class KmlExporter : Exporter {
    /**
     * Appends a Placemark holding a LineString whose coordinates are the path's points in the
     * order getPoints returns them.
     */
    private fun addPath(doc: Document, root: Element, path: PathObject) {
        val placemark = doc.createElement("Placemark")
        root.appendChild(placemark)

        // A name element is written only for a non-null, non-blank title; otherwise the Placemark
        // holds geometry alone.
        path.title?.takeIf { !it.isBlank() }?.let{title: String? ->
            val nameE = doc.createElement("name")
            nameE.appendChild(doc.createTextNode(title))
            placemark.appendChild(nameE)
        }

        val lineS = doc.createElement("LineString")
        val coordsE = doc.createElement("coordinates")
        coordsE.appendChild(doc.createTextNode(formatCoordinates(path.getPoints())))
        lineS.appendChild(coordsE)
        placemark.appendChild(lineS)
    }

    /**
     * The point's bounds value is wrapped in a one-entry list, so its coordinates are a single
     * lon,lat,alt tuple.
     */
    private fun addPoint(doc: Document, root: Element, point: PointObject) {
        val placemark = doc.createElement("Placemark")
        root.appendChild(placemark)
        point.title?.takeIf { !it.isBlank() }?.let{title: String? ->
            val nameE = doc.createElement("name")
            nameE.appendChild(doc.createTextNode(title))
            placemark.appendChild(nameE)
        }

        val pointE = doc.createElement("Point")
        val coordsE = doc.createElement("coordinates")
        val points = listOf(point.bounds)
        coordsE.appendChild(doc.createTextNode(formatCoordinates(points)))
        pointE.appendChild(coordsE)
        placemark.appendChild(pointE)
    }

    /**
     * Nests outerBoundaryIs and LinearRing inside a Polygon with tessellate set to 1. Only an
     * outer ring is written, taken from getPoints as given.
     */
    private fun addPolygon(doc: Document, root: Element, polygon: PolygonObject) {
        val placemark = doc.createElement("Placemark")
        root.appendChild(placemark)
        polygon.title?.takeIf { !it.isBlank() }?.let{title: String? ->
            val nameE = doc.createElement("name")
            nameE.appendChild(doc.createTextNode(title))
            placemark.appendChild(nameE)
        }

        val pointE = doc.createElement("Polygon")

        val tesr = doc.createElement("tessellate")
        tesr.appendChild(doc.createTextNode("1"))
        pointE.appendChild(tesr)

        val oBound = doc.createElement("outerBoundaryIs")
        pointE.appendChild(oBound)

        val linR = doc.createElement("LinearRing")
        oBound.appendChild(linR)

        val coordsE = doc.createElement("coordinates")
        coordsE.appendChild(doc.createTextNode(formatCoordinates(polygon.getPoints())))
        linR.appendChild(coordsE)

        placemark.appendChild(pointE)
    }

    // KML coordinate tuples: lon,lat,alt separated by spaces
    private fun formatCoordinates(points: List<GeoPoint2>): String {
        val sb = StringBuilder()
        for (p in points) {
            // Longitude and latitude use formatPrecise and altitude uses formatRounded. Every
            // tuple ends with a space, so the text has a trailing space, and an empty list gives
            // an empty string.
            sb.append(GeoUtils.geometry.formatPrecise(p.longitude)).append(",").append(GeoUtils.geometry.formatPrecise(p.latitude)).append(",").append(GeoUtils.geometry.formatRounded(p.altitude)).append(" ")
        }
        return sb.toString()
    }

    /**
     * Builds the whole document, then writes it to outFile in one transform and returns the same
     * File. Parser and transformer exceptions are not caught here and reach the caller.
     */
    override fun export(ctx: Context, outFile: File, item: GeometryCollection): File {
        val dbFactory = DocumentBuilderFactory.newInstance()
        val dBuilder = dbFactory.newDocumentBuilder()
        val doc = dBuilder.newDocument()
        val root = doc.createElement("kml")
        doc.appendChild(root)
        val documentE = doc.createElement("Document")
        root.appendChild(documentE)

        // Placemarks are appended in the order getAllObjects returns the objects.
        for (poRec in item.getAllObjects()) {
            when (poRec) {
                is PathObject -> addPath(doc, documentE, poRec)
                is PolygonObject -> addPolygon(doc, documentE, poRec)
                is PointObject -> addPoint(doc, documentE, poRec)
            }
        }

        val source = DOMSource(doc)
        val result = StreamResult(outFile)


        // A default transformer copies the DOM as it is; the encoding is the only output property
        // set.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "utf8")
        transformer.transform(source, result)
        return outFile
    }
}
