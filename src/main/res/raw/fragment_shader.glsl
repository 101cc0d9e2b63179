precision mediump float;
varying vec2 TexCoordOut;
uniform sampler2D texture1;
uniform sampler2D texture2;
uniform bool isNV12;
uniform bool bDrawWindow;

void main() {
    if (bDrawWindow) {
        gl_FragColor = vec4(1.0, 1.0, 1.0, 1.0);
    } else if (isNV12) {
        float y = texture2D(texture1, TexCoordOut).r;
        vec4 uv = texture2D(texture2, TexCoordOut);
        float u = uv.r - 0.5;
        float v = uv.a - 0.5;
        gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
    } else {
        gl_FragColor = texture2D(texture1, TexCoordOut);
    }
}
