package sengine.graphics2d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * The shader programs meshes draw with under GL20, and the one currently bound.
 * The defaults are built when this class is first used, which happens on the GL thread while
 * rendering; without GL20 there are none.
 */
public class Shaders
{
	static final String TAG = "Shaders";

	/** Vertex layout of Mesh: a_position, a_texCoord0, a_color (packed), transformed by u_projTrans */
	static final String texturedVertexShader =
		"attribute vec4 a_position;\n" +
		"attribute vec2 a_texCoord0;\n" +
		"attribute vec4 a_color;\n" +
		"uniform mat4 u_projTrans;\n" +
		"varying vec4 v_color;\n" +
		"varying vec2 v_texCoord;\n" +
		"void main()\n" +
		"{\n" +
		"	v_color = a_color;\n" +
		"	v_texCoord = a_texCoord0;\n" +
		"	gl_Position = u_projTrans * a_position;\n" +
		"}\n";

	/** Samples texture unit 0 (the sampler is never set, so it keeps its default 0) */
	static final String texturedFragmentShader =
		"#ifdef GL_ES\n" +
		"precision mediump float;\n" +
		"#endif\n" +
		"varying vec4 v_color;\n" +
		"varying vec2 v_texCoord;\n" +
		"uniform sampler2D u_texture;\n" +
		"void main()\n" +
		"{\n" +
		"	gl_FragColor = v_color * texture2D(u_texture, v_texCoord);\n" +
		"}\n";

	static final String polygonVertexShader =
		"attribute vec4 a_position;\n" +
		"attribute vec4 a_color;\n" +
		"uniform mat4 u_projTrans;\n" +
		"varying vec4 v_color;\n" +
		"void main()\n" +
		"{\n" +
		"	v_color = a_color;\n" +
		"	gl_Position = u_projTrans * a_position;\n" +
		"}\n";

	static final String polygonFragmentShader =
		"#ifdef GL_ES\n" +
		"precision mediump float;\n" +
		"#endif\n" +
		"varying vec4 v_color;\n" +
		"void main()\n" +
		"{\n" +
		"	gl_FragColor = v_color;\n" +
		"}\n";

	/**
	 * The program last bound through use(). Anything that binds another program behind its back
	 * (SpriteBatch in Font) sets this to null so the next use() binds again.
	 */
	public static ShaderProgram currentShader = null;

	/** Color times texture, for textured meshes */
	public static ShaderProgram defaultTexturedShader = null;

	/** Color only, for meshes without a texture */
	public static ShaderProgram defaultPolygonShader = null;

	static
	{
		if( Gdx.gl20 != null )
		{
			defaultTexturedShader = compile(texturedVertexShader, texturedFragmentShader);
			defaultPolygonShader = compile(polygonVertexShader, polygonFragmentShader);
		}
	}

	static ShaderProgram compile(String vertexShader, String fragmentShader)
	{
		ShaderProgram program = new ShaderProgram(vertexShader, fragmentShader);
		if( !program.isCompiled() )
			throw new RuntimeException("Failed to compile shader: " + program.getLog());
		return program;
	}

	/** Binds the shader unless it is already the current one. */
	public static void use(ShaderProgram shader)
	{
		if( currentShader == shader )
			return;
		shader.begin();
		currentShader = shader;
	}
}
