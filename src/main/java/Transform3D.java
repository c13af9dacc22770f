// A 3x4 transform row by row: [0..2] the side axis, [4..6] the up axis, [8..10] the forward axis,
// and [3], [7], [11] the position
public final class Transform3D {
    public float[] matrix = new float[12];

    // The values kept by save for restore
    private float[] saved = new float[12];

    public Transform3D() {
        reset();
    }

    // Identity frame at the origin; the diagonal is every fifth value
    public void reset() {
        for (int index = 0; index < 12; ++index) {
            matrix[index] = (index % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    // Keeps the values as they are and saves them for restore
    public void save() {
        System.arraycopy(matrix, 0, saved, 0, 12);
    }

    // Puts back the values kept by save; the saved values stay for another restore
    public void restore() {
        System.arraycopy(saved, 0, matrix, 0, 12);
    }

    // Rebuilds an orthonormal frame facing along the forward axis, the up axis kept as near as it
    // can be
    public void normalize() {
        // Forward goes first so its direction is kept exactly; up and side are bent to fit it.
        unit(8);

        // Up's part along the unit forward axis; taking it away leaves up square to forward.
        float along = matrix[4] * matrix[8] + matrix[5] * matrix[9] + matrix[6] * matrix[10];

        for (int index = 0; index < 3; ++index) {
            matrix[4 + index] -= along * matrix[8 + index];
        }

        // An up axis that lay along the forward axis is rebuilt from the side axis
        if (unit(4) <= 0.0001F) {
            // Forward cross side is square to forward whatever up was.
            cross(8, 0, 4);
            unit(4);
        }

        // Side comes last, as up cross forward, so all three axes end unit and square.
        cross(4, 8, 0);
    }

    // The same rebuild as normalize
    public void orthonormalize() {
        normalize();
    }

    // Turns the frame by degrees about its own side (x), up (y) and forward (z) axes, as named
    public void rotate(float degrees, boolean x, boolean y, boolean z) {
        if (x) {
            // The turns run in this order, each about axes the one before moved, so the order
            // changes the result.
            turn(4, 8, degrees);
        }

        if (y) {
            turn(8, 0, degrees);
        }

        if (z) {
            turn(0, 4, degrees);
        }
    }

    // Turns the frame by degrees about its forward axis
    public void rotateZ(float degrees) {
        turn(0, 4, degrees);
    }

    // Gives the frame a rotationTable angle: a turn by degrees about its side axis
    public void setRotation(float degrees) {
        turn(4, 8, degrees);
    }

    // Moves the position along the forward axis
    public void translateZ(float distance) {
        // Steps along the frame's own forward axis, not world z.
        matrix[3] += distance * matrix[8];
        matrix[7] += distance * matrix[9];
        matrix[11] += distance * matrix[10];
    }

    // Transposes the 3x3 part
    public void transpose() {
        float value = matrix[1];
        matrix[1] = matrix[4];
        matrix[4] = value;
        value = matrix[2];
        matrix[2] = matrix[8];
        matrix[8] = value;
        value = matrix[6];
        matrix[6] = matrix[9];
        matrix[9] = value;
    }

    // Sets the 3x3 part from the nine values of bones, row by row
    public void setFromBones(float[] bones) {
        for (int index = 0; index < 9; ++index) {
            // Index 0 to 8 lands on 0, 1, 2, 4, 5, 6, 8, 9, 10; the position is untouched.
            matrix[(index / 3) * 4 + index % 3] = bones[index];
        }
    }

    // Applies the given transform on top of this one: its axes and position are taken in this
    // frame, so a transform with no position keeps this position
    public void apply(Transform3D source) {
        // A copy, because every value below reads the old matrix.
        float[] result = new float[12];

        for (int row = 0; row < 12; row += 4) {
            for (int column = 0; column < 3; ++column) {
                result[row + column] = source.matrix[row] * matrix[column] + source.matrix[row + 1] * matrix[4 + column] + source.matrix[row + 2] * matrix[8 + column];
            }

            // This position plus the source position along this frame's axes: a source position of
            // 0, 0, 10 moves 10 along this forward axis.
            result[row + 3] = matrix[row + 3] + source.matrix[3] * matrix[row / 4] + source.matrix[7] * matrix[4 + row / 4] + source.matrix[11] * matrix[8 + row / 4];
        }

        System.arraycopy(result, 0, matrix, 0, 12);
    }

    // Scales the axis that starts at the given index to unit length and returns its old length
    private float unit(int axis) {
        float length = (float)Math.sqrt(matrix[axis] * matrix[axis] + matrix[axis + 1] * matrix[axis + 1] + matrix[axis + 2] * matrix[axis + 2]);

        // Axes shorter than 0.0001 are left as they are, so nothing is divided by zero.
        if (length > 0.0001F) {
            for (int index = 0; index < 3; ++index) {
                matrix[axis + index] /= length;
            }
        }

        return length;
    }

    // Writes the cross product of two axes into a third
    private void cross(int first, int second, int into) {
        float x = matrix[first + 1] * matrix[second + 2] - matrix[first + 2] * matrix[second + 1];
        float y = matrix[first + 2] * matrix[second] - matrix[first] * matrix[second + 2];
        float z = matrix[first] * matrix[second + 1] - matrix[first + 1] * matrix[second];

        matrix[into] = x;
        matrix[into + 1] = y;
        matrix[into + 2] = z;
    }

    // Turns two axes of the frame into each other by degrees
    private void turn(int first, int second, float degrees) {
        float cos = (float)Math.cos(Math.toRadians(degrees));
        float sin = (float)Math.sin(Math.toRadians(degrees));

        for (int index = 0; index < 3; ++index) {
            float a = matrix[first + index];
            float b = matrix[second + index];

            // At 90 degrees first becomes second and second becomes minus first.
            matrix[first + index] = cos * a + sin * b;
            matrix[second + index] = cos * b - sin * a;
        }
    }
}
