// Stand-in for the phone's MascotCapsule micro3d v3 engine, written from FigureRenderer's calls.
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// A texture read from the named resource; an absent resource fails
public class Texture {
    public byte[] data;

    /**
     * Keeps raw bytes in this stub; micro3d decodes a BMP.
     */
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name);

        if (in == null) {
            throw new IOException(name);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int length;

        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }

        in.close();
        data = out.toByteArray();
    }
}
