/*
 * Shows one of five image grids, picked by a section number, filled from a REST service through
 * Retrofit callbacks. onCreate sends the first request and onCreateView wires up the grid view. A
 * GridScrollListener asks for later pages of the paged sections, and a click opens DetailActivity
 * with every loaded URL and name. Post lists go through handleResponse, which takes the first img
 * src from each post's HTML and adds a name to mNames for each URL it gives the adapter. Failed
 * paged requests call onLoadFailed so the page can be asked for again.
 */
package com.belmetia.wallz.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.belmetia.wallz.rest.ApiService;
import com.belmetia.wallz.rest.WallzClient;
import com.belmetia.wallz.rest.model.Image;
import com.belmetia.wallz.rest.model.Post;
import com.belmetia.wallz.ui.activities.DetailActivity;
import com.belmetia.wallz.ui.adapters.GridAdapter;
import com.belmetia.wallz.ui.adapters.GridScrollListener;
import com.belmetia.wallz.ui.views.SlidingTabLayout;
import com.wallzapp.app.R;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GridFragment extends Fragment implements
        ObservableScrollViewCallbacks {
    /**
     * Matches the scroll listener's counting: its currentPage goes from 0 to 1 when the first
     * page's items arrive, so its first onLoadMore asks for page 2.
     */
    public static final int FIRST_PAGE = 1;
    private static final String ARG_SECTION = "section_number";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_SEARCH_QUERY = "search_query";
    private static final int HEADER_HIDE_ANIM_DURATION = 300;
    /**
     * Holds the image URLs shown in the grid; the success callbacks add to it and the click
     * handler reads it back by index.
     */
    private GridAdapter mAdapter;
    /**
     * Grows by one name for each URL handed to the adapter, so index i here belongs to the
     * adapter's item i.
     */
    private List<String> mNames;
    /**
     * Chooses the data source: 0 recent, 1 popular, 2 featured, 3 search, 4 category.
     */
    private int mSection;
    /**
     * Created in onCreateView; the failure callbacks of the paged loaders call onLoadFailed on it.
     */
    private GridScrollListener mScrollListener;

    /**
     * Arguments go in a Bundle so that onCreate and onLoadMore can read them again later; the
     * category is read only in section 4 and the query only in section 3.
     */
    public static GridFragment newInstance(int sectionNumber, String category,
                                           String searchQuery) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION, sectionNumber);
        args.putString(ARG_CATEGORY, category);
        args.putString(ARG_SEARCH_QUERY, searchQuery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNames = new ArrayList<>();
        mAdapter = new GridAdapter(getActivity());
        // Needs arguments set, as newInstance does; any section outside 0 to 4 starts no request.
        mSection = getArguments().getInt(ARG_SECTION);
        switch (mSection) {
            case 0:
                loadRecent(FIRST_PAGE);
                break;
            case 1:
                // Popular is fetched once, without a page number.
                loadPopular();
                break;
            case 2:
                loadFeatured(FIRST_PAGE);
                break;
            case 3:
                String searchQuery = getArguments().getString(ARG_SEARCH_QUERY);
                search(FIRST_PAGE, searchQuery);
                break;
            case 4:
                // Turns the category label into a path slug: "Black White" becomes "black-white",
                // and "A/B" becomes "ab".
                String category = getArguments().getString(ARG_CATEGORY)
                        .toLowerCase().replace(" ", "-").replace("/", "");
                loadFromCategory(FIRST_PAGE, category);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);
        ObservableGridView gv = rootView.findViewById(R.id.grid_view);
        gv.setAdapter(mAdapter);
        // page is the listener's currentPage + 1. Section 1 has no branch, so the popular grid
        // never loads more, though the listener still marks itself as loading.
        mScrollListener = new GridScrollListener(getActivity()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (mSection == 0) {
                    loadRecent(page);
                } else if (mSection == 2) {
                    loadFeatured(page);
                } else if (mSection == 3) {
                    String query = getArguments().getString(ARG_SEARCH_QUERY);
                    search(page, query);
                } else if (mSection == 4) {
                    String category = getArguments().getString(ARG_CATEGORY)
                            .toLowerCase().replace(" ", "-").replace("/", "");
                    loadFromCategory(page, category);
                }
            }
        };
        // Besides paging, this listener pauses Picasso requests tagged with the activity during a
        // fling and resumes them when idle or touch-scrolling.
        gv.setOnScrollListener(mScrollListener);
        // Hide/show the toolbar on scroll everywhere except search and category results
        if (mSection != 3 && mSection != 4) {
            gv.setScrollViewCallbacks(this);
        }
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                // Copies every adapter item in order, so the tapped position indexes straight into
                // this array.
                String[] urls = new String[mAdapter.getCount()];
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    urls[i] = mAdapter.getItem(i);
                }
                String[] names = new String[mNames.size()];
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    names[i] = mNames.get(i);
                }
                // The tapped position tells the detail screen which entry of the two arrays to
                // show first.
                intent.putExtra("image_id", position);
                intent.putExtra("image_urls", urls);
                intent.putExtra("image_names", names);
                // The new activity grows out of the tapped cell's bounds, from its top-left corner
                // at its full width and height.
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeScaleUpAnimation(view, 0, 0, view.getWidth(), view
                                .getHeight());
                ActivityCompat.startActivity(getActivity(), intent,
                        options.toBundle());
            }
        });
        return rootView;
    }

    /**
     * Request a new batch of recent images and add the name to names collection
     *
     * @param page current page index
     */
    private void loadRecent(int page) {
        // Each request builds a new client and service.
        ApiService service = new WallzClient().getApiService();

        service.getRecent(page, new Callback<List<Post>>() {
            @Override
            public void success(List<Post> posts, Response response) {
                handleResponse(posts, response);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // Clears the listener's loading flag; its currentPage grows only when the item
                // count grows, so the next scroll near the end asks for this same page again.
                mScrollListener.onLoadFailed();
            }
        });
    }

    /**
     * Request popular image and add the name to names collection
     */
    private void loadPopular() {
        ApiService service = new WallzClient().getApiService();

        service.getPopular(new Callback<List<Image>>() {
            @Override
            public void success(List<Image> images, Response response) {
                // Only a 200 status adds images; any other status leaves the grid and names as
                // they are.
                if (response.getStatus() == 200) {
                    List<String> urls = new ArrayList<>();
                    // An image whose URL is null is left out of the grid, and so is its name.
                    for (Image image : images) {
                        String url = image.getImageUrl();
                        if (url != null) {
                            urls.add(url);
                            mNames.add(image.getName());
                        }
                    }
                    mAdapter.addAll(urls);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetInvalidated();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The failure is only printed; the popular section has no paging to retry.
                error.printStackTrace();
            }
        });
    }

    /**
     * Request a new batch of featured images and add the name to names collection
     *
     * @param page current page index
     */
    private void loadFeatured(int page) {
        ApiService service = new WallzClient().getApiService();

        // Works like loadRecent, with featured posts instead.
        service.getFeatured(page, new Callback<List<Post>>() {
            @Override
            public void success(List<Post> posts, Response response) {
                handleResponse(posts, response);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                mScrollListener.onLoadFailed();
            }
        });
    }

    /**
     * Request a new batch of result images and add the name to names collection
     *
     * @param page        current page index
     * @param searchQuery key word used to find relevant images
     */
    private void search(int page, String searchQuery) {
        ApiService service = new WallzClient().getApiService();

        // The query goes to the service unchanged, together with the page number.
        service.search(searchQuery, page, new Callback<List<Post>>() {
            @Override
            public void success(List<Post> posts, Response response) {
                handleResponse(posts, response);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                mScrollListener.onLoadFailed();
            }
        });
    }

    /**
     * @param page     current page index
     * @param category category from which to retrieve images
     */
    private void loadFromCategory(int page, String category) {
        ApiService service = new WallzClient().getApiService();

        // category is expected already turned into a slug, as the callers do before calling.
        service.getByCategory(category, page, new Callback<List<Post>>() {
            @Override
            public void success(List<Post> posts, Response response) {
                handleResponse(posts, response);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                mScrollListener.onLoadFailed();
            }
        });
    }

    /**
     * Constructs urls list(first image url from each post's content) and names list, add the results
     * to the appropriate collections and notify adapter
     *
     * @param posts    result post list
     * @param response http response status
     */
    private void handleResponse(List<Post> posts, Response response) {
        // A status other than 200 adds nothing to the grid or to mNames.
        if (response.getStatus() == 200) {
            List<String> urls = new ArrayList<>();
            // A post whose content has no image adds neither a cell nor a name.
            for (Post post : posts) {
                String url = getImagePath(post);
                if (url != null) {
                    urls.add(url);
                    mNames.add(post.getName());
                }
            }
            mAdapter.addAll(urls);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parse and extract first <img> src attribute
     *
     * @param post post object
     * @return url to the first image
     */
    private static String getImagePath(Post post) {
        // The HTML is parsed with no base URI, so absUrl can build a full URL only from an
        // absolute src.
        final Document doc = Jsoup.parse(post.getContent());
        // first() returns null when the content has no img element, and that null is passed on to
        // the caller as "no image".
        final Element img = doc.select("img").first();
        return img != null ? img.absUrl("src") : null;
    }

    /**
     * The toolbar is moved only when a touch ends, so nothing is needed as the scroll goes on.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Looks up the host activity's toolbar and tabs each time, so that activity's layout must
        // contain both ids.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        SlidingTabLayout tabs = getActivity().findViewById(R.id.sliding_tabs);
        if (scrollState == ScrollState.UP) {
            // Moving up by the toolbar's bottom edge takes it fully off screen. The tabs move the
            // same distance so they end up where the toolbar was. The tabs only slide and are not
            // faded.
            toolbar.animate().translationY(-toolbar.getBottom()).alpha(0)
                    .setDuration(HEADER_HIDE_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
            tabs.animate().translationY(-toolbar.getBottom())
                    .setDuration(HEADER_HIDE_ANIM_DURATION).setInterpolator(new DecelerateInterpolator());
        } else if (scrollState == ScrollState.DOWN) {
            // Scrolling down puts both views back at their layout position and makes the toolbar
            // opaque again; other scroll states leave them where they are.
            toolbar.animate()
                    .translationY(0)
                    .alpha(1)
                    .setDuration(HEADER_HIDE_ANIM_DURATION)
                    .setInterpolator(new DecelerateInterpolator());
            tabs.animate().translationY(0)
                    .setDuration(HEADER_HIDE_ANIM_DURATION).setInterpolator(new DecelerateInterpolator());
        }
    }
}
