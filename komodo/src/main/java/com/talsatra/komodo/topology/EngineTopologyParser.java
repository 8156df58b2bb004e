/*
 * Loads the server topology definition from an XML file with JAXB, or from the bundled
 * default-topology.xml resource when no path is given or the file does not exist.
 */
package com.talsatra.komodo.topology;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXB;

public class EngineTopologyParser {

    /**
     * Read failures become IllegalArgumentException naming the path, which may be null. If the
     * bundled resource is missing, getResourceAsStream returns null and building the reader throws
     * NullPointerException instead. XML binding errors from JAXB are not wrapped.
     */
    public static ServerTopologyDefinition parseServerTopology(Path topologyFile) {
        //topology file based method
        if(topologyFile != null && Files.exists(topologyFile)) {
            // Reads the file as UTF-8, and try-with-resources closes the reader after
            // unmarshalling.
            try (Reader reader = Files.newBufferedReader(topologyFile, StandardCharsets.UTF_8)) {
                return JAXB.unmarshal(reader, ServerTopologyDefinition.class);
            } catch (IOException e) {
                throw new IllegalArgumentException(String.format("Unable to read topology file %s", topologyFile), e);
            }
        } else {
            //fall back to the bundled default topology resource
            try (Reader reader = new InputStreamReader(EngineTopologyParser.class.getResourceAsStream("/default-topology.xml"), StandardCharsets.UTF_8)) {
                return JAXB.unmarshal(reader, ServerTopologyDefinition.class);
            } catch (IOException e) {
                throw new IllegalArgumentException(String.format("Unable to read topology file %s", topologyFile), e);
            }
        }
    }
}
