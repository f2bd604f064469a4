final class PathFinder {
  
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    
    // Nodes are {x, y, g, h, parent index in closedList, f}; heap index 0 is unused.
    private int[][] openHeap;
    private int[][] closedList;
    private int[][] path;

    public PathFinder() {
    }
    
    /**
     * Runs A* over the TileMap grid from (sx, sy) to (tx, ty), with up, down, left and right moves
     * only. Returns the nodes from start to target inclusive, or an empty array when the open heap
     * runs dry. Each call rebuilds all lists.
     */
    public final int[][] findPath(int sx, int sy, int tx, int ty) {
        startX = sx;
        startY = sy;
        targetX = tx;
        targetY = ty;
        path = new int[0][];
        openHeap = new int[2][];
        int h = heuristic(startX, startY);
        // The empty entry at index 0 keeps the heap 1-based: the children of i are 2i and 2i+1,
        // and its parent is i >> 1.
        openHeap[0] = new int[0];
        // The start node has g 0, parent 0 and f equal to h. Its g of 0 also marks the end of the
        // parent chain.
        openHeap[1] = new int[] {startX,startY,0,h,0,h};
        closedList = new int[0][];
        while(openHeap.length > 1) {
            // Take the lowest f: append the root to closedList, move the last heap entry to the
            // root, drop the last slot, then sift down.
            closedList = shiftArray(closedList, closedList.length,  1);
            closedList[closedList.length - 1] = openHeap[1];
            openHeap[1] = openHeap[openHeap.length - 1];
            openHeap = shiftArray(openHeap, openHeap.length - 1, -1);
            int last = openHeap.length - 1;
            int node = 1;
            int ho;
            // Descends while a child exists; a lone left child is compared on its own.
            while((node << 1) <= last) {
                ho = node << 1;
                int right = ho + 1;
                int smaller = right > last || openHeap[ho][5] < openHeap[right][5]?ho:right;
                if(openHeap[node][5] > openHeap[smaller][5]) {
                    int[] swap = openHeap[node];
                    openHeap[node] = openHeap[smaller];
                    openHeap[smaller] = swap;
                    node = smaller;
                } else {
                    break;
                }
            }
            if(closedList[closedList.length - 1][0] == targetX && closedList[closedList.length - 1][1] == targetY) {
                // Walk the parent links back to the start node.
                path = shiftArray(path, 0,  1);
                path[path.length - 1] = closedList[closedList.length - 1];
                // Stops at g 0. Only the start node has g 0, since every step adds at least 10.
                while(path[0][2] != 0) {
                    path = shiftArray(path, 0,  1);
                    path[0] = closedList[path[1][4]];
                }
                startX = targetX;
                startY = targetY;
                break;
            }
            int x = closedList[closedList.length - 1][0];
            int y = closedList[closedList.length - 1][1];
            ho = closedList.length - 1;
            // updateOpenNode must run before isNotClosed. It may lower the cost of a node that is
            // already open, and it returns true only when the node is not open. isNotClosed returns
            // true when the node is not closed. So a node is added only if it is in neither list.
            // ho is the closedList index of the node being expanded.
            if(y - 1 >= 0 && isWalkable(x,y - 1) && updateOpenNode(x,y - 1, ho) && isNotClosed(x,y - 1 )) {
                addOpenNode(x,y - 1, ho);
            }
            TileMap.getInstance();
            if(y + 1 < TileMap.getMainLayer().rows && isWalkable(x,y + 1) && updateOpenNode(x,y + 1, ho) && isNotClosed(x,y + 1 )) {
                addOpenNode(x,y + 1, ho);
            }
            if(x - 1 >= 0 && isWalkable(x - 1,y) && updateOpenNode(x - 1,y, ho) && isNotClosed(x - 1,y )) {
                addOpenNode(x - 1,y, ho);
            }
            TileMap.getInstance();
            if(x + 1 < TileMap.getMainLayer().cols && isWalkable(x + 1,y) && updateOpenNode(x + 1,y, ho) && isNotClosed(x + 1,y )) {
                addOpenNode(x + 1,y, ho);
            }
        }
        openHeap = null;
        closedList = null;
        // An empty path means the open heap ran out before the target was taken, and the player's
        // moving flag is cleared.
        if(path.length == 0) {
            GameState.hero.moving = false;
        }
        return path;
    }

    private final boolean updateOpenNode(int nx, int ny, int parent) {
        int cost;
        int i = openHeap.length - 1;
        while(i > 0) {
            if(openHeap[i][0] == nx && openHeap[i][1] == ny) {
                if((cost = movementCost(nx,ny, parent)) < openHeap[i][2]) {
                    openHeap[i][2] = cost;
                    openHeap[i][4] = parent;
                    openHeap[i][5] = openHeap[i][2] + openHeap[i][3];
                    siftUp(i);
                }
                return false;
            }
            i--;
        }
        return true;
    }

    private final boolean isNotClosed(int x1, int y1) {
        for(int i = closedList.length - 1; i >= 0; i--) {
            if(closedList[i][0] == x1 && closedList[i][1] == y1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes (y, x) to isWalkableCell. A neighbour is expanded only when this returns true.
     */
    private static boolean isWalkable(int wax, int way) {
        return TileMap.getInstance().isWalkableCell(way, wax);
    }

    private final void addOpenNode(int x1, int y1, int parent) {
        openHeap = shiftArray(openHeap, openHeap.length, 1);
        int g = movementCost(x1, y1, parent);
        int h = heuristic(x1, y1);
        openHeap[openHeap.length - 1] = new int[] {x1,y1,g,h,parent,g + h};
        siftUp(openHeap.length - 1);
    }

    private final void siftUp(int si) {
        int ho;
        while(si > 1) {
            ho = si >> 1;
            if(openHeap[si][5] < openHeap[ho][5]) {
                int[] swap = openHeap[si];
                openHeap[si] = openHeap[ho];
                openHeap[ho] = swap;
                si = ho;
            } else {
                break;
            }
        }
    }

    /**
     * Adds 10 for a straight step and 14 for a diagonal one (about 10 × √2). With four-way moves
     * only, the 10 branch is taken.
     */
    private final int movementCost(int x1, int y1, int parent) {
        int px = closedList[parent][0];
        int py = closedList[parent][1];
        int g = closedList[parent][2];
        if(px - x1 != 0 && py - y1 != 0) {
            g += 14;
        } else {
            g += 10;
        }
        return g;
    }

    /**
     * Manhattan distance scaled by the straight step cost. From (2, 3) to (5, 1) gives 3·10 + 2·10
     * = 50.
     */
    private final int heuristic(int x, int y) {
        return (Math.abs(targetX - x) * 10 + (Math.abs(targetY - y) * 10));
    }

    // Returns a copy of a with amount slots inserted (amount > 0) or removed (amount < 0) at start.
    private static int[][] shiftArray(int a[][], int start, int amount) {
        int[][] copy = new int[a.length + amount][];
        System.arraycopy(a, 0, copy, 0, start);
        if(amount > 0) {
            System.arraycopy(a, start, copy, start + amount, a.length - start);
        } else {
            // Removal copies the tail from start − amount. For a of length 4, start 3 and amount
            // −1, the result has length 3, holds a[0..2] and drops the last slot.
            System.arraycopy(a, start -  amount, copy,  start, a.length  + amount - start);
        }
        return copy;
    }
}
