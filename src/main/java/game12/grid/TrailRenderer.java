/*
 * Draws a tapered ribbon behind a moving point as a triangle strip. add() records positions,
 * skipping any closer than minSectionDistance to the previous one and reusing the oldest point's
 * array once sections points are held. render() turns each point into a pair of vertices offset to
 * either side of the path by half the width sampled from widthGraph, then uploads and draws the
 * strip. setColors() fills per-vertex colours independently of the positions.
 */
package game12.grid;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;

import java.util.ArrayList;

import sengine.calc.Graph;
import sengine.graphics2d.Mesh;

public class TrailRenderer {
	
	public static float minDistance = 0.001f;
	
	final ArrayList<Float[]> trail = new ArrayList<Float[]>();
	public final int sections;
	public final float minSectionDistance;
	public final Graph widthGraph;
	final Mesh mesh;

	public TrailRenderer(int sections, float minSectionDistance, Graph widthGraph) {
		this.sections = sections;
		this.minSectionDistance = minSectionDistance;
		this.widthGraph = widthGraph;
		// (sections-1)*2+4 equals two vertices per point plus two, e.g. 10 sections give 22
		// vertices.
		mesh = new Mesh((sections-1)*2 + 4, GL10.GL_TRIANGLE_STRIP, true);
	}
	
	public void release() { mesh.release(); }
	
	public void setColors(Graph r, Graph g, Graph b, Graph a) {
		for(int c=0; c<mesh.numVertices; c++) {
			// The loop advances by two per pass so both vertices of a pair share one colour, e.g.
			// with 22 vertices the pair 4 and 5 is coloured at 4/22.
			float p = ((float) c) / mesh.numVertices;
			float color = Color.toFloatBits(r.generate(p), g.generate(p), b.generate(p), a.generate(p));
			mesh.vertices[mesh.indexColor(c)] = color;
			c++;
			mesh.vertices[mesh.indexColor(c)] = color;
		}
	}
	
	public void add(float x, float y) {
		
		if(trail.size() > 0) {
			Float[] p = trail.get(trail.size()-1);
			float xDelta = x - p[0];
			float yDelta = y - p[1];
			float distance = (float) Math.sqrt(xDelta*xDelta + yDelta*yDelta);
			if(distance < minSectionDistance) return;
		}
		
		Float[] xy;
		
		if(trail.size() >= sections) xy = trail.remove(0);
		else xy = new Float[2];
		
		xy[0] = x; xy[1] = y;
		trail.add(xy);
	}
	
	public void render(float xOrigin, float yOrigin) {
		
		// A direction needs two points; with fewer nothing is drawn.
		if(trail.size() < 2) return;
		
		float[] verts = mesh.vertices;
		
		{ //First two vertex pairs, from the two oldest points
			Float[] p = trail.get(0);
			Float[] c = trail.get(1);
			
			float xDelta = c[0] - p[0];
			float yDelta = c[1] - p[1];
			float distance = (float) Math.sqrt(xDelta*xDelta + yDelta*yDelta);
			if(distance == 0) distance = minDistance;
			
			float width = widthGraph.generate(0f) / 2f;
			// (-yDelta, xDelta)/distance is the unit normal to the segment, so vertex 1 sits half
			// a width to one side and vertex 2 to the other.
			float x1 = p[0] - (yDelta / distance * width);
			float y1 = p[1] + (xDelta / distance * width);
			float x2 = p[0] + (yDelta / distance * width);
			float y2 = p[1] - (xDelta / distance * width);
			
			verts[mesh.indexX(0)] = x1;
			verts[mesh.indexY(0)] = y1;
			verts[mesh.indexX(1)] = x2;
			verts[mesh.indexY(1)] = y2;
			
			width = widthGraph.generate(1f / trail.size()) / 2f;
			x1 = c[0] - (yDelta / distance * width);
			y1 = c[1] + (xDelta / distance * width);
			x2 = c[0] + (yDelta / distance * width);
			y2 = c[1] - (xDelta / distance * width);
			
			verts[mesh.indexX(2)] = x1;
			verts[mesh.indexY(2)] = y1;
			verts[mesh.indexX(3)] = x2;
			verts[mesh.indexY(3)] = y2;
		}
		
		for(int idx=2; idx<trail.size(); idx++) {
			Float[] p = trail.get(idx-1);
			float x, y;
			// The newest recorded point is replaced by the caller's origin, keeping the ribbon's
			// tip attached to the current position between add() calls.
			if(idx == trail.size()-1) {
				x = xOrigin;
				y = yOrigin;
			} else {
				Float[] c = trail.get(idx);
				x = c[0];
				y = c[1];
			}
			
			float width = widthGraph.generate(((float) idx) / trail.size()) / 2f;
			float xDelta = x - p[0];
			float yDelta = y - p[1];
			float distance = (float) Math.sqrt(xDelta*xDelta + yDelta*yDelta);
			if(distance == 0) distance = minDistance;
			
			float x1 = x - (yDelta / distance * width);
			float y1 = y + (xDelta / distance * width);
			float x2 = x + (yDelta / distance * width);
			float y2 = y - (xDelta / distance * width);
			
			verts[mesh.indexX(idx*2)] = x1;
			verts[mesh.indexY(idx*2)] = y1;
			verts[mesh.indexX(idx*2+1)] = x2;
			verts[mesh.indexY(idx*2+1)] = y2;
		}
		
		mesh.upload();
		
		if(trail.size() > sections) mesh.render();
		else mesh.render((trail.size()-2)*2 + 4);
	}
}
